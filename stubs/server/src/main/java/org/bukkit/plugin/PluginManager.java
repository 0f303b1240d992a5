/*
 * Stand-in for the Bukkit API's PluginManager: loads a plug-in from plugin.yml, enables and
 * disables it, registers its commands and @EventHandler methods and calls events on them.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's PluginManager, which is an interface, this is a class that loads from a class
 * loader rather than a jar file, ignores event priority and cancellation, and calls handlers in
 * registration order.
 */
public class PluginManager {
    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Reads plugin.yml through the loader, creates the main class and registers its commands.
     */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        for (Map.Entry<String, List<String>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(plugin);
            server.registerCommand(entry.getKey(), command);
            entry.getValue().forEach(alias -> server.registerCommand(alias, command));
        }
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            plugin.setEnabled(true);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, a plug-in that is not enabled raises no error, and only public methods
        // are scanned, not declared private ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.plugin.isEnabled() && h.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(h);
            }
        }
        for (Handler h : matching) {
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
