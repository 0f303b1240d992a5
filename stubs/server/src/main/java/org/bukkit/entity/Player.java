/*
 * Stand-in for the Bukkit API's Player: a named player with an op flag, granted permission nodes
 * and an experience total, whose messages print on the server's console with the name in front.
 * Permission rule as Bukkit's: a granted node is true, any other node only for ops.
 */
package org.bukkit.entity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final boolean op;
    private final Set<String> nodes;
    private final Spigot spigot = new Spigot();
    private volatile boolean online = true;
    private int totalExperience;

    public Player(Server server, String name, boolean op, Collection<String> nodes) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.nodes = new LinkedHashSet<>(nodes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String node) {
        return nodes.contains(node) || op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new LinkedHashSet<>();
        nodes.forEach(node -> infos.add(new PermissionAttachmentInfo(node, true)));
        return infos;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Adds experience; a negative amount takes it away, down to zero.
     */
    public synchronized void giveExp(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
    }

    public synchronized int getTotalExperience() {
        return totalExperience;
    }

    public Spigot spigot() {
        return spigot;
    }

    /**
     * Chat components: printed as their text, each clickable part followed by the command it runs.
     */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder();
            for (BaseComponent component : components) {
                line.append(component.toLegacyText());
                ClickEvent click = component.getClickEvent();
                if (click != null) {
                    line.append(" [click: ").append(click.getValue()).append(']');
                }
            }
            Player.this.sendMessage(line.toString());
        }
    }
}
