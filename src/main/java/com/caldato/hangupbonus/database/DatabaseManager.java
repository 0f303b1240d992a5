/*
 * Opens the SQLite file data.db in the plugin's data folder through the sqlite-jdbc driver that
 * the server provides. initialize creates the folder and the player_data table that DataManager
 * reads and writes; getConnection opens a new connection on each call, which its caller closes,
 * so the data writer thread and the scheduler thread never share one.
 */
package com.caldato.hangupbonus.database;

import com.caldato.hangupbonus.HangUpBonus;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {
    private final HangUpBonus plugin;
    private final String url;

    public DatabaseManager(HangUpBonus plugin) {
        this.plugin = plugin;
        this.url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), "data.db").getPath();
    }

    public void initialize() {
        plugin.getDataFolder().mkdirs();
        // player_name is the primary key, so DataManager's INSERT OR IGNORE adds each name once.
        String sql = "CREATE TABLE IF NOT EXISTS player_data (player_name TEXT PRIMARY KEY, "
                + "minute INTEGER NOT NULL DEFAULT 0, level INTEGER NOT NULL DEFAULT 0, "
                + "money REAL NOT NULL DEFAULT 0, exp INTEGER NOT NULL DEFAULT 0, "
                + "logout_time INTEGER NOT NULL DEFAULT 0)";
        try (Connection conn = getConnection();
                Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            plugin.sendError("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /**
     * Every connection is closed by its caller, so nothing stays open to release here.
     */
    public void close() {
    }
}
