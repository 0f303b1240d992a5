/*
 * Replacement of the helper API's IScheduler (not served by a registry): tells whether the server
 * is Folia and, on a server that is not, hands each task on to the Bukkit scheduler.
 */
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class IScheduler {
    private IScheduler() {
    }

    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void runAsyncTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period);
    }

    public static void runGlobalLater(Plugin plugin, Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    public static void runAtEntity(Plugin plugin, Player entity, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public static void runAtEntityLater(Plugin plugin, Player entity, Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }
}
