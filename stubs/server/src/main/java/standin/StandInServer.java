/*
 * The stand-in server (a Minecraft server is a host that is not rebuilt): loads each plug-in jar
 * in run/plugins (or the folder given) with its own class loader, registers an in-memory Vault
 * economy, enables the plug-ins, ticks 20 times a second and runs console lines on its one server
 * thread. Console lines:
 *   join NAME [op] [node ...]   a player joins, an op or not, with the permission nodes granted
 *   as NAME /COMMAND ...        the player sends a command (PlayerCommandPreprocessEvent first)
 *   move NAME / quit NAME       the player moves / leaves
 *   eco NAME / eco give NAME N  a balance / a deposit in the economy
 *   xp NAME [N]                 a player's experience / experience given
 *   tick N                      runs N ticks at once
 *   stop                        disables the plug-ins and ends
 *   anything else               a command run by the console, such as "hub baltop"
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private final TickScheduler scheduler = new TickScheduler();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Server server;

    public StandInServer(PrintStream out) {
        server = new Server(out, scheduler);
        Bukkit.setServer(server);
        server.getServicesManager().register(Economy.class, economy);
    }

    /**
     * Loads the plug-in whose plugin.yml the loader holds, with its data folder in pluginsFolder,
     * and enables it.
     */
    public JavaPlugin start(ClassLoader loader, File pluginsFolder) throws Exception {
        JavaPlugin plugin = server.getPluginManager().loadPlugin(loader, pluginsFolder);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    private Player find(String name) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        return null;
    }

    private Player online(String name) {
        Player player = find(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /**
     * Runs one console line; false once it was stop.
     */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "join":
                    join(words);
                    break;
                case "as":
                    Player sender = online(words[1]);
                    server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(sender));
                    server.dispatchCommand(sender, line.trim().split("\\s+", 3)[2]);
                    break;
                case "move":
                    server.getPluginManager().callEvent(new PlayerMoveEvent(online(words[1])));
                    break;
                case "quit":
                    Player leaving = online(words[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(leaving));
                    server.getOnlinePlayers().remove(leaving);
                    leaving.setOnline(false);
                    server.print(leaving.getName() + " left the game");
                    break;
                case "eco":
                    boolean give = words[1].equals("give");
                    Player holder = new Player(server, words[give ? 2 : 1], false, List.of());
                    if (give) {
                        economy.depositPlayer(holder, Double.parseDouble(words[3]));
                    }
                    server.print(holder.getName() + " balance: " + String.format("%.2f", economy.getBalance(holder)));
                    break;
                case "xp":
                    Player player = online(words[1]);
                    if (words.length > 2) {
                        player.giveExp(Integer.parseInt(words[2]));
                    }
                    server.print(player.getName() + " experience: " + player.getTotalExperience());
                    break;
                case "tick":
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        scheduler.tick();
                    }
                    break;
                case "stop":
                    server.getPluginManager().disablePlugins();
                    server.print("Server stopped");
                    return false;
                default:
                    server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            server.print("Cannot run \"" + line.trim() + "\": " + e);
        }
        return true;
    }

    private void join(String[] words) {
        if (find(words[1]) != null) {
            throw new IllegalArgumentException(words[1] + " is already online");
        }
        boolean op = words.length > 2 && words[2].equals("op");
        List<String> nodes = Arrays.asList(words).subList(op ? 3 : 2, words.length);
        Player player = new Player(server, words[1], op, nodes);
        server.getOnlinePlayers().add(player);
        server.print(player.getName() + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run/plugins");
        StandInServer standIn = new StandInServer(System.out);
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            standIn.server.print("No plug-in jar in " + folder);
        }
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            thread.submit(() -> standIn.start(loader, folder)).get();
        }
        thread.scheduleAtFixedRate(standIn.scheduler::tick, 50L, 50L, TimeUnit.MILLISECONDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean running = true;
        for (String line; running && (line = console.readLine()) != null; ) {
            String command = line;
            running = thread.submit(() -> standIn.handle(command)).get();
        }
        if (running) {
            thread.submit(() -> standIn.handle("stop")).get();
        }
        thread.shutdownNow();
    }
}
