/*
 * Part of the stand-in server: Bukkit's scheduler counted in ticks. Each tick runs the tasks that
 * are due, in the order they were added; a task added for delay 0 runs at the next tick, as in
 * Bukkit. Asynchronous timers run in the tick too, so a run is repeatable. Tasks may be added
 * from any thread.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class TickScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Consumer<? super BukkitTask> body;
        final long period;
        long nextTick;

        Task(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.nextTick = currentTick + Math.max(1L, delay);
        }
    }

    private synchronized Task add(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), delay, 0L);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        add(plugin, task, delay, period);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /**
     * Runs one tick: every task due now, then drops the ones that do not repeat.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                }
            }
            for (Task task : due) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (Task task : due) {
            try {
                task.body.accept(task);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
