/*
 * Stand-in for the Bukkit API's ConsoleCommandSender: the server console as a sender.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
