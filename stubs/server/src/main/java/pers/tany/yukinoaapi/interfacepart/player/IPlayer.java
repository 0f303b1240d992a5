/*
 * Replacement of the helper API's IPlayer (not served by a registry): gives a player experience;
 * a negative amount takes it away.
 */
package pers.tany.yukinoaapi.interfacepart.player;

import org.bukkit.entity.Player;

public final class IPlayer {
    private IPlayer() {
    }

    public static void giveExp(Player player, int amount) {
        player.giveExp(amount);
    }
}
