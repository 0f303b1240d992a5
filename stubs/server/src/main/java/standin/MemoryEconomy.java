/*
 * Part of the stand-in server: a small in-memory Vault economy, one balance per player name,
 * registered with the server so that the plug-in finds it. A withdrawal past the balance fails.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getName(), 0.0);
    }

    @Override
    public boolean depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return false;
        }
        balances.merge(player.getName(), amount, Double::sum);
        return true;
    }

    @Override
    public synchronized boolean withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || getBalance(player) < amount) {
            return false;
        }
        balances.merge(player.getName(), -amount, Double::sum);
        return true;
    }
}
