/*
 * Keeps each player's minutes, level, money, experience and logout time in memory, keyed by player
 * name, and mirrors them to the player_data table. loadData fills the maps from the table. Every
 * change marks the player dirty with a rising generation stamp and schedules one coalesced flush
 * on the global scheduler. The flush snapshots the dirty players and hands the batch to a single
 * writer thread. A player leaves the dirty set only if nothing changed after its snapshot, and
 * failed writes are retried later. reloadData and close first flush synchronously; initialize and a
 * complete loadData must run before changes are written at all.
 */
package com.caldato.hangupbonus.config;

import com.caldato.hangupbonus.HangUpBonus;
import com.caldato.hangupbonus.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class DataManager {
    private final HangUpBonus plugin;
    private final DatabaseManager databaseManager;
    /**
     * The five maps share player names as keys; loadData and initPlayerData fill all five
     * together, and missing entries read as zero through the getters.
     */
    private final Map<String, Integer> playerMinutes;
    private final Map<String, Integer> playerLevels;
    private final Map<String, Double> playerMoney;
    private final Map<String, Integer> playerExp;
    private final Map<String, Long> playerLogoutTime;

    /**
     * Maps a player name to the generation of its latest change; only a write that saved exactly
     * that generation removes the entry.
     */
    private final Map<String, Long> dirty = new ConcurrentHashMap<>();
    /**
     * The stamp only grows, so a change made after a snapshot always carries a larger number than
     * the one in that snapshot.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * True while a flush task is queued on the scheduler, so a burst of changes produces one flush
     * instead of one per change.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    private static final long RETRY_DELAY_TICKS = 100L;
    private static final long SHUTDOWN_WAIT_SECONDS = 30L;

    /**
     * Null before initialize and after close; volatile so every thread sees that switch, which
     * scheduleFlush and flushAsync check.
     */
    private volatile ExecutorService writer;
    /**
     * True only after loadData has read the whole table; until then the maps do not match it, so
     * nothing is written over the stored rows.
     */
    private volatile boolean loaded;

    /**
     * Fixed copy of one player's values together with the dirty stamp read when it was taken.
     */
    private static final class Row {
        final String name;
        final long gen;
        final int minute;
        final int level;
        final double money;
        final int exp;
        final long logoutTime;

        Row(String name, long gen, int minute, int level, double money, int exp, long logoutTime) {
            this.name = name;
            this.gen = gen;
            this.minute = minute;
            this.level = level;
            this.money = money;
            this.exp = exp;
            this.logoutTime = logoutTime;
        }
    }

    public DataManager(HangUpBonus plugin) {
        this.plugin = plugin;
        this.databaseManager = new DatabaseManager(plugin);
        this.playerMinutes = new ConcurrentHashMap<>();
        this.playerLevels = new ConcurrentHashMap<>();
        this.playerMoney = new ConcurrentHashMap<>();
        this.playerExp = new ConcurrentHashMap<>();
        this.playerLogoutTime = new ConcurrentHashMap<>();
    }

    public void initialize() {
        databaseManager.initialize();
        // A single thread writes batches one at a time in submission order; as a daemon it does
        // not keep the JVM running.
        writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "HangUpBonus-DataWriter");
            t.setDaemon(true);
            return t;
        });
    }

    public void loadData() {
        // The maps are cleared first, so names absent from the table vanish; on an SQLException
        // the maps hold only the rows read before the failure, and writes wait for a later load.
        loaded = false;
        playerMinutes.clear();
        playerLevels.clear();
        playerMoney.clear();
        playerExp.clear();
        playerLogoutTime.clear();

        String sql = "SELECT player_name, minute, level, money, exp, logout_time FROM player_data";
        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String playerName = rs.getString("player_name");
                int minute = rs.getInt("minute");
                int level = rs.getInt("level");
                double money = rs.getDouble("money");
                int exp = rs.getInt("exp");
                long logoutTime = rs.getLong("logout_time");

                playerMinutes.put(playerName, minute);
                playerLevels.put(playerName, level);
                playerMoney.put(playerName, money);
                playerExp.put(playerName, exp);
                playerLogoutTime.put(playerName, logoutTime);
            }
            loaded = true;

            plugin.sendMessage("§7[§eHangUpBonus§7] §7Loaded " + playerMinutes.size() + " player records");

        } catch (SQLException e) {
            plugin.sendError("Failed to load player data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public int getMinute(String playerName) {
        return playerMinutes.getOrDefault(playerName, 0);
    }

    public void addMinute(String playerName, int minute) {
        // A player with no entry counts from 0: with 10 stored, addMinute(name, 5) stores 15 and
        // marks the player dirty.
        int current = getMinute(playerName);
        int newValue = current + minute;
        playerMinutes.put(playerName, newValue);
        markDirty(playerName);
    }

    public int getLevel(String playerName) {
        return playerLevels.getOrDefault(playerName, 0);
    }

    public void setLevel(String playerName, int level) {
        playerLevels.put(playerName, level);
        markDirty(playerName);
    }

    public void addLevel(String playerName, int level) {
        int current = getLevel(playerName);
        int newValue = current + level;
        // setLevel does the dirty marking.
        setLevel(playerName, newValue);
    }

    public double getMoney(String playerName) {
        return playerMoney.getOrDefault(playerName, 0.0);
    }

    public void addMoney(String playerName, double money) {
        double current = getMoney(playerName);
        double newValue = current + money;
        playerMoney.put(playerName, newValue);
        markDirty(playerName);
    }

    public int getExp(String playerName) {
        return playerExp.getOrDefault(playerName, 0);
    }

    public void addExp(String playerName, int exp) {
        int current = getExp(playerName);
        int newValue = current + exp;
        playerExp.put(playerName, newValue);
        markDirty(playerName);
    }

    /**
     * 获取玩家登出时间（时间戳）
     */
    public long getLogoutTime(String playerName) {
        return playerLogoutTime.getOrDefault(playerName, 0L);
    }

    public void setLogoutTime(String playerName, long time) {
        playerLogoutTime.put(playerName, time);
        markDirty(playerName);
    }

    private void markDirty(String playerName) {
        // Example: with the counter at 6, this stamps the player 7; a later change to the same
        // player stamps a higher number and overwrites it.
        dirty.put(playerName, generation.incrementAndGet());
        scheduleFlush(1L);
    }

    private void scheduleFlush(long delayTicks) {
        // Changes made before initialize, after close or while the plugin is disabled stay dirty
        // without scheduling anything.
        if (writer == null || !plugin.isEnabled()) {
            return;
        }
        if (!flushScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            IScheduler.runGlobalLater(plugin, () -> {
                // The flag is cleared before flushing, so changes made while this batch is written
                // can queue the next flush.
                flushScheduled.set(false);
                flushAsync();
            }, delayTicks);
        } catch (RuntimeException e) {
            // If the scheduler throws, the flag is reset so a later change can try again; the
            // dirty entries remain.
            flushScheduled.set(false);
        }
    }

    private void flushAsync() {
        ExecutorService w = writer;
        if (w == null || !loaded || dirty.isEmpty()) {
            return;
        }
        // The snapshot is taken on the scheduler thread; only the database work moves to the
        // writer.
        List<Row> batch = takeSnapshot();
        if (batch.isEmpty()) {
            return;
        }
        try {
            w.execute(() -> {
                if (!writeBatch(batch)) {
                    scheduleFlush(RETRY_DELAY_TICKS);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Values are read at snapshot time and may already include a change newer than the stamp; that
     * player then stays dirty and is written again.
     */
    private List<Row> takeSnapshot() {
        List<Row> batch = new ArrayList<>(dirty.size());
        for (Map.Entry<String, Long> e : dirty.entrySet()) {
            String name = e.getKey();
            batch.add(new Row(name, e.getValue(), getMinute(name), getLevel(name),
                    getMoney(name), getExp(name), getLogoutTime(name)));
        }
        return batch;
    }

    private boolean writeBatch(List<Row> batch) {
        // INSERT OR IGNORE creates a zeroed row only for unknown names, so the UPDATE always has a
        // row to change.
        String insertSql = "INSERT OR IGNORE INTO player_data (player_name, minute, level, money, exp, logout_time) VALUES (?, 0, 0, 0, 0, 0)";
        String updateSql = "UPDATE player_data SET minute = ?, level = ?, money = ?, exp = ?, logout_time = ? WHERE player_name = ?";
        try (Connection conn = databaseManager.getConnection()) {
            boolean oldAutoCommit = conn.getAutoCommit();
            // With auto-commit off, the inserts and updates of the whole batch commit or roll back
            // together.
            conn.setAutoCommit(false);
            try (PreparedStatement insert = conn.prepareStatement(insertSql);
                    PreparedStatement update = conn.prepareStatement(updateSql)) {
                for (Row row : batch) {
                    insert.setString(1, row.name);
                    insert.addBatch();

                    update.setInt(1, row.minute);
                    update.setInt(2, row.level);
                    update.setDouble(3, row.money);
                    update.setInt(4, row.exp);
                    update.setLong(5, row.logoutTime);
                    update.setString(6, row.name);
                    update.addBatch();
                }
                insert.executeBatch();
                update.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                try {
                    // A failed rollback is ignored; the original exception is rethrown to the
                    // outer catch, which logs it and returns false.
                    conn.rollback();
                } catch (SQLException ignored) {
                }
                throw e;
            } finally {
                try {
                    // The connection's earlier commit mode is put back whether the batch succeeded
                    // or not.
                    conn.setAutoCommit(oldAutoCommit);
                } catch (SQLException ignored) {
                }
            }
        } catch (SQLException e) {
            plugin.sendError("Failed to update player data (" + batch.size() + " players): " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        for (Row row : batch) {
            // Two-argument remove clears an entry only if its stamp still equals the saved one; a
            // player changed during the write stays dirty.
            dirty.remove(row.name, row.gen);
        }
        return true;
    }

    /**
     * Returns true only when every dirty entry has been written.
     */
    private boolean flushAndWait() {
        ExecutorService w = writer;
        if (dirty.isEmpty() && w == null) {
            return true;
        }
        if (!loaded) {
            return dirty.isEmpty();
        }
        if (w == null) {
            return writeWithRetry();
        }
        try {
            // Submitting to the writer makes this run after batches already queued and never
            // alongside them.
            Future<Boolean> f = w.submit(this::writeWithRetry);
            // A timeout surfaces as TimeoutException, caught below, and returns false while the
            // writer may still be working.
            return f.get(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // The writer is already shut down, so the write runs on the calling thread.
            return writeWithRetry();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            plugin.sendError("Waiting for data writer failed: " + e.getMessage());
            return false;
        }
    }

    private boolean writeWithRetry() {
        // At most three attempts, one second apart.
        int maxAttempts = 3;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            if (dirty.isEmpty()) {
                return true;
            }
            // Success also requires an empty dirty set, since changes made during the write leave
            // entries behind.
            if (writeBatch(takeSnapshot()) && dirty.isEmpty()) {
                return true;
            }
            if (attempt < maxAttempts) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return dirty.isEmpty();
    }

    public List<Map.Entry<String, Integer>> getTopPlayers(int limit) {
        // Copies the entries, sorts them by minutes from highest to lowest, and keeps the first
        // limit of them; the sort is stable, so ties keep map order. A limit above the size
        // returns all entries, and a negative limit makes subList throw.
        List<Map.Entry<String, Integer>> topList = new ArrayList<>(playerMinutes.entrySet());

        topList.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        if (topList.size() > limit) {
            topList = topList.subList(0, limit);
        }

        return topList;
    }

    public boolean hasPlayerData(String playerName) {
        // Only the minutes map is checked.
        return playerMinutes.containsKey(playerName);
    }

    public void initPlayerData(String playerName) {
        if (!hasPlayerData(playerName)) {
            playerMinutes.put(playerName, 0);
            // A level set by /hub set before the first join is kept.
            playerLevels.putIfAbsent(playerName, 0);
            playerMoney.putIfAbsent(playerName, 0.0);
            playerExp.putIfAbsent(playerName, 0);
            playerLogoutTime.putIfAbsent(playerName, 0L);
            // Marking dirty makes the flush create the player's row even though every value is
            // zero.
            markDirty(playerName);
        }
    }

    public void reloadData() {
        // loadData clears the maps, so any unsaved change would be lost; the reload is skipped
        // instead. After a failed load nothing could be written, and the reload reads the table again.
        if (loaded && !flushAndWait()) {
            plugin.sendError("Some player data could not be written before reload; keeping the in-memory data");
            return;
        }
        loadData();
    }

    /**
     * 先写入所有脏数据，再关闭写入线程和数据库；未能写入的数据会输出到错误日志。
     */
    public void close() {
        // The writer is captured before flushing so it can still be shut down after the field is
        // cleared.
        ExecutorService w = writer;
        boolean ok = flushAndWait();
        // Clearing the field stops scheduleFlush and flushAsync from queuing any more work.
        writer = null;
        if (w != null) {
            w.shutdown();
            try {
                if (!w.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    plugin.sendError("Data writer did not finish within " + SHUTDOWN_WAIT_SECONDS + " seconds");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Whatever is still unsaved is printed to the error log so the values can be restored by
        // hand.
        if (!ok || !dirty.isEmpty()) {
            plugin.sendError("Failed to save " + dirty.size() + " player records, values below (player minute level money exp logout_time):");
            for (Row row : takeSnapshot()) {
                plugin.sendError(row.name + " " + row.minute + " " + row.level + " " + row.money + " " + row.exp + " " + row.logoutTime);
            }
        }
        // The database is closed last, after the writer has finished or the wait has run out.
        databaseManager.close();
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
