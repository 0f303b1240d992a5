/*
 * Stand-in for the Bukkit API's Command: a command that runs for a sender.
 */
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
