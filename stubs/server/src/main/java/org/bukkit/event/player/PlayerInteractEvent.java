/*
 * Stand-in for the Bukkit API's PlayerInteractEvent: a player uses an item or block.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) {
        super(player);
    }
}
