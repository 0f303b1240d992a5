/*
 * Reads the plugin's YAML settings into typed fields with fallback defaults, repairs out-of-range
 * values, and serves them through getters. loadConfig must run before the getters return
 * configured values. If loading fails, the fields keep their previous values, which before any
 * successful load are zero, false or null. The per-player level cap is worked out on each call by
 * LevelCap, from the stored cap and permission prefix.
 */
package com.caldato.hangupbonus.config;

import com.caldato.hangupbonus.HangUpBonus;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permissible;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

public class ConfigManager {
    private final HangUpBonus plugin;
    /**
     * Holds the most recently loaded YAML; after a failed load it is an empty configuration rather
     * than null.
     */
    private YamlConfiguration config;

    // 配置项
    private int drawTime;
    private int minMoney;
    private int maxMoney;
    private int minExp;
    private int maxExp;
    private int rankPlayersPerPage;
    private int levelUpTime;
    private String levelIncome;
    private int maxLevel;
    private String maxLevelPermission;
    private int spendMoney;
    private int spendExp;
    private boolean offlineEnabled;
    private int offlineMaxMinutes;
    private double offlineRateMultiplier;

    public ConfigManager(HangUpBonus plugin) {
        this.plugin = plugin;
    }

    public void loadConfig() {
        config = IConfig.loadConfig(plugin, "", "config");
        // A null result from the loader is treated as a load failure.
        if (config == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.config-load-failed"));
            // The empty configuration keeps getConfig from returning null; the early return skips
            // both the reads below and validateConfig.
            config = new YamlConfiguration();
            return;
        }

        // 加载配置项
        drawTime = config.getInt("DrawTime", 20);
        minMoney = config.getInt("MinMoney", 8);
        maxMoney = config.getInt("MaxMoney", 20);
        minExp = config.getInt("MinExp", 16);
        maxExp = config.getInt("MaxExp", 34);
        rankPlayersPerPage = config.getInt("RankPlayersPerPage", 10);
        levelUpTime = config.getInt("LevelUpTime", 40);
        // LevelIncome is kept as text such as "7%"; it is neither parsed nor checked here.
        levelIncome = config.getString("LevelIncome", "7%");
        maxLevel = config.getInt("MaxLevel", 1000);
        maxLevelPermission = config.getString("MaxLevelPermission", "hub.maxlevel.");
        spendMoney = config.getInt("SpendMoney", 1000);
        spendExp = config.getInt("SpendExp", 3000);
        // The offline settings sit in a nested OfflineEarnings section, hence the dotted paths.
        offlineEnabled = config.getBoolean("OfflineEarnings.Enabled", false);
        offlineMaxMinutes = config.getInt("OfflineEarnings.MaxMinutes", 1440);
        offlineRateMultiplier = config.getDouble("OfflineEarnings.RateMultiplier", 0.5);

        // 验证配置
        validateConfig();
    }

    /**
     * Each invalid value is replaced and a warning is logged; SpendMoney, SpendExp, LevelIncome
     * and MaxLevelPermission pass through unchecked.
     */
    private void validateConfig() {
        if (drawTime <= 0) {
            plugin.sendWarning("DrawTime must be greater than 0, using default: 20");
            drawTime = 20;
        }

        if (minMoney < 0) {
            plugin.sendWarning("MinMoney cannot be negative, using default: 8");
            minMoney = 8;
        }

        // The minimum is repaired before this comparison, so the two checks depend on their order:
        // with MinMoney -5 and MaxMoney 3, minMoney becomes 8, and then 3 < 8 raises maxMoney to
        // 8. Equal minimum and maximum values are allowed.
        if (maxMoney < minMoney) {
            plugin.sendWarning("MaxMoney is less than MinMoney, adjusting to same value");
            maxMoney = minMoney;
        }

        if (minExp < 0) {
            plugin.sendWarning("MinExp cannot be negative, using default: 16");
            minExp = 16;
        }

        // Same order rule as money: MinExp is fixed first, then MaxExp is raised to it if lower.
        if (maxExp < minExp) {
            plugin.sendWarning("MaxExp is less than MinExp, adjusting to same value");
            maxExp = minExp;
        }

        if (levelUpTime <= 0) {
            plugin.sendWarning("LevelUpTime must be greater than 0, using default: 40");
            levelUpTime = 40;
        }

        if (maxLevel <= 0) {
            plugin.sendWarning("MaxLevel must be greater than 0, using default: 1000");
            maxLevel = 1000;
        }

        if (rankPlayersPerPage <= 0) {
            plugin.sendWarning("RankPlayersPerPage must be greater than 0, using default: 10");
            rankPlayersPerPage = 10;
        }

        if (offlineMaxMinutes <= 0) {
            plugin.sendWarning("OfflineEarnings.MaxMinutes must be greater than 0, using default: 1440");
            offlineMaxMinutes = 1440;
        }

        // The accepted range is 0 to 10.0 inclusive. A value outside it on either side is reset to
        // 0.5, not clamped to the nearer bound, so 12.0 becomes 0.5.
        if (offlineRateMultiplier < 0) {
            plugin.sendWarning("OfflineEarnings.RateMultiplier cannot be negative, using default: 0.5");
            offlineRateMultiplier = 0.5;
        }

        if (offlineRateMultiplier > 10.0) {
            plugin.sendWarning("OfflineEarnings.RateMultiplier is too high (max 10.0), using default: 0.5");
            offlineRateMultiplier = 0.5;
        }
    }

    // Getter方法
    public int getDrawTime() {
        return drawTime;
    }

    public int getMinMoney() {
        return minMoney;
    }

    public int getMaxMoney() {
        return maxMoney;
    }

    public int getMinExp() {
        return minExp;
    }

    public int getMaxExp() {
        return maxExp;
    }

    public int getRankPlayersPerPage() {
        return rankPlayersPerPage;
    }

    public int getLevelUpTime() {
        return levelUpTime;
    }

    public String getLevelIncome() {
        return levelIncome;
    }

    /**
     * Raw configured cap, ignoring any per-player permission.
     */
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Passes the configured MaxLevel and the permission prefix to LevelCap, so the result can
     * differ from player to player.
     */
    public int getMaxLevel(Permissible player) {
        return LevelCap.maxLevel(player, maxLevel, maxLevelPermission);
    }

    public int getSpendMoney() {
        return spendMoney;
    }

    public int getSpendExp() {
        return spendExp;
    }

    /**
     * Returns the held configuration object itself, so changes made through it are visible here.
     */
    public YamlConfiguration getConfig() {
        return config;
    }

    // 离线收益配置
    public boolean isOfflineEnabled() {
        return offlineEnabled;
    }

    public int getOfflineMaxMinutes() {
        return offlineMaxMinutes;
    }

    public double getOfflineRateMultiplier() {
        return offlineRateMultiplier;
    }
}
