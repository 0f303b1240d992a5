/*
 * Stand-in for the Bukkit API's PluginDescriptionFile: plugin.yml read through snakeyaml.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, which throws InvalidDescriptionException and needs a version, a missing name or
 * main throws IllegalArgumentException here and a missing version reads as "null".
 */
public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> read = new Yaml().load(stream);
        if (read == null || read.get("name") == null || read.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.values = read;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    /**
     * Each command name with its aliases.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new java.util.LinkedHashMap<>();
        Map<String, Object> declared = (Map<String, Object>) values.getOrDefault("commands", Map.of());
        declared.forEach((name, body) -> {
            Object aliases = body instanceof Map ? ((Map<String, Object>) body).get("aliases") : null;
            commands.put(name, aliases instanceof List ? (List<String>) aliases
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
        });
        return commands;
    }
}
