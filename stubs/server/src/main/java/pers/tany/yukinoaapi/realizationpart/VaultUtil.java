/*
 * Replacement of the helper API's VaultUtil (not served by a registry): the Vault economy that
 * the server has registered, or null.
 */
package pers.tany.yukinoaapi.realizationpart;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;

public final class VaultUtil {
    private VaultUtil() {
    }

    public static Economy getEconomy() {
        return Bukkit.getServicesManager().load(Economy.class);
    }
}
