/*
 * Stand-in for the Bukkit API's OfflinePlayer: the members that Vault's Economy and the plug-in use.
 */
package org.bukkit;

public interface OfflinePlayer {
    String getName();

    boolean isOnline();
}
