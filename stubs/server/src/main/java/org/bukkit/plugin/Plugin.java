/*
 * Stand-in for the Bukkit API's Plugin: the members that the plug-in, bStats and the helper API use.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    InputStream getResource(String filename);

    Logger getLogger();
}
