/*
 * Replacement of the helper API's IConfig (not served by a registry): YAML files under the
 * plug-in's data folder, and extraction of the jar's resources into it.
 */
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class IConfig {
    private IConfig() {
    }

    private static File file(Plugin plugin, String dir, String name) {
        return new File(new File(plugin.getDataFolder(), dir), name);
    }

    /**
     * Loads {@code <dataFolder>/<dir>/<name>.yml}; null when it is absent or cannot be read.
     */
    public static YamlConfiguration loadConfig(Plugin plugin, String dir, String name) {
        File file = file(plugin, dir, name + ".yml");
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return null;
        }
    }

    public static void createDir(Plugin plugin, String dir) {
        file(plugin, dir, "").mkdirs();
    }

    /**
     * Extracts the jar's {@code <dir>/<fileName>} into the same place in the data folder; true
     * when it was written, false when the file stays as it is or the jar lacks it.
     */
    public static boolean createResource(Plugin plugin, String dir, String fileName, boolean overwrite) {
        File target = file(plugin, dir, fileName);
        if (target.exists() && !overwrite) {
            return false;
        }
        try (InputStream in = plugin.getResource(dir.isEmpty() ? fileName : dir + "/" + fileName)) {
            if (in == null) {
                return false;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            System.err.println("Cannot write " + target + ": " + e);
            return false;
        }
    }
}
