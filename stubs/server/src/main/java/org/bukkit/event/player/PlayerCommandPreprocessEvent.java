/*
 * Stand-in for the Bukkit API's PlayerCommandPreprocessEvent: a player sends a command, before it runs.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    public PlayerCommandPreprocessEvent(Player player) {
        super(player);
    }
}
