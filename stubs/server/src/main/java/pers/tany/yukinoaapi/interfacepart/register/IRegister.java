/*
 * Replacement of the helper API's IRegister (not served by a registry): hands a command executor
 * and a listener on to the server.
 */
package pers.tany.yukinoaapi.interfacepart.register;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class IRegister {
    private IRegister() {
    }

    public static void registerCommands(JavaPlugin plugin, String command, CommandExecutor executor) {
        plugin.getCommand(command).setExecutor(executor);
    }

    public static void registerEvents(JavaPlugin plugin, Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }
}
