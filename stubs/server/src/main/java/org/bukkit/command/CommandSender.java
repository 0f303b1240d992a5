/*
 * Stand-in for the Bukkit API's CommandSender: whoever runs a command and reads its replies.
 */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
}
