/*
 * Replacement of Vault's Economy (not served by a registry): the balance calls that the plug-in
 * makes. A deposit or withdrawal tells whether it was made.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    boolean depositPlayer(OfflinePlayer player, double amount);

    boolean withdrawPlayer(OfflinePlayer player, double amount);
}
