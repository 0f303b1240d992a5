/*
 * Stand-in for the Bukkit API's Event: what the PluginManager calls listeners with.
 */
package org.bukkit.event;

public abstract class Event {
}
