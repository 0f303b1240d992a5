/*
 * Stand-in for the Bukkit API's YamlConfiguration: a FileConfiguration read from and saved to
 * YAML through snakeyaml. loadConfiguration gives an empty configuration for a missing or broken
 * file, as Bukkit does; load throws instead.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    public void load(Reader reader) throws IOException {
        Object read = new Yaml().load(reader);
        values = read instanceof Map ? section((Map<?, ?>) read) : new LinkedHashMap<>();
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /**
     * YAML maps with their keys as text, at every depth.
     */
    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> section = new LinkedHashMap<>();
        map.forEach((key, value) -> section.put(String.valueOf(key),
                value instanceof Map ? section((Map<?, ?>) value) : value));
        return section;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load configuration from stream: " + e);
        }
        return config;
    }

    /**
     * Writes the header as comments, then the values; with copyDefaults, the defaults' values go
     * under the ones set here.
     */
    public void save(File file) throws IOException {
        YamlConfiguration merged = new YamlConfiguration();
        if (options.copyDefaults() && getDefaults() != null) {
            getDefaults().values.forEach(merged::set);
        }
        values.forEach(merged::set);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.header() != null) {
                for (String line : options.header().split("\n")) {
                    writer.write("# " + line + "\n");
                }
            }
            new Yaml(dumper).dump(merged.values, writer);
        }
    }

    /**
     * Sets a value in this configuration's defaults, creating them when there are none.
     */
    public void addDefault(String path, Object value) {
        if (getDefaults() == null) {
            setDefaults(new YamlConfiguration());
        }
        getDefaults().set(path, value);
    }
}
