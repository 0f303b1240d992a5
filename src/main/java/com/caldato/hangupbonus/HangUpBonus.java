/*
 * Starts the plugin by creating the language, config and data managers, registering the command
 * executor and event listener, looking up a Vault economy and starting a timer that runs TimeTask
 * once per second. The order matters: language loads first so later failures can be reported with
 * localized text, and the DataManager must exist before Commands is built because Commands reads
 * it in its constructor. Other classes reach this shared state through the static getInstance and
 * the getters. On shutdown, TimeTask's player data is saved before the DataManager is closed.
 */
package com.caldato.hangupbonus;

import com.caldato.hangupbonus.bstats.Metrics;
import com.caldato.hangupbonus.command.Commands;
import com.caldato.hangupbonus.config.ConfigManager;
import com.caldato.hangupbonus.config.DataManager;
import com.caldato.hangupbonus.config.LanguageManager;
import com.caldato.hangupbonus.listenevent.Events;
import com.caldato.hangupbonus.task.TimeTask;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.interfacepart.register.IRegister;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.VaultUtil;

public class HangUpBonus extends JavaPlugin {

    /**
     * Set at the very start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static HangUpBonus instance;
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private Economy economy;
    private TimeTask timeTask;

    private Metrics metrics;
    /**
     * Identifier handed to Metrics as the last step of onEnable.
     */
    private static final int BSTATS_PLUGIN_ID = 28987;

    @Override
    public void onEnable() {
        instance = this;

        // Load language file so the error below can be localized
        languageManager = new LanguageManager(this);
        languageManager.loadLanguage();

        // Check that the installed yukinoAApi provides the scheduler API
        try {
            // Probes for the scheduler class by name. If it is absent, the plugin disables itself
            // and returns before any manager, command or task is created, so the null checks in
            // onDisable skip saving and closing.
            Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
        } catch (ClassNotFoundException e) {
            sendError(languageManager.getMessage("error.yukinoaapi-outdated"));
            // Disable plugin
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize configs
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        dataManager = new DataManager(this);
        dataManager.initialize();
        dataManager.loadData();

        // Register commands and events
        Commands commands = new Commands(this);
        // Commands must be constructed after dataManager is loaded, since its constructor captures
        // getDataManager().
        IRegister.registerCommands(this, "HangUpBonus", commands);
        IRegister.registerEvents(this, new Events(this));

        // Setup economy
        economy = VaultUtil.getEconomy();
        // A missing economy only produces a warning; the up command checks getEconomy() for null
        // on every use.
        if (economy == null) {
            sendWarning(languageManager.getMessage("error.economy-not-loaded"));
        }

        // Start time task
        timeTask = new TimeTask(this);
        // A 20-tick delay and a 20-tick period give about one run per second at Bukkit's nominal
        // 20 ticks per second, off the main thread.
        IScheduler.runAsyncTimer(this, task -> timeTask.run(), 20L, 20L);

        // Initialize bStats metrics
        metrics = new Metrics(this, BSTATS_PLUGIN_ID);

        sendMessage(languageManager.getMessage("plugin.enabled"));
    }

    @Override
    public void onDisable() {
        // Save all data
        if (timeTask != null) {
            // Runs before dataManager.close() so the values TimeTask holds are written while the
            // data store is still open.
            timeTask.saveAllPlayerData();
        }

        if (dataManager != null) {
            dataManager.close();
        }

        if (languageManager != null) {
            sendMessage(languageManager.getMessage("plugin.disabled"));
        }
    }

    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    public void sendWarning(String message) {
        // Falls back to a hard-coded colored prefix when the language manager has not been created
        // yet.
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.warning-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
        }
    }

    public void sendError(String message) {
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.error-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
        }
    }

    public static HangUpBonus getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public Economy getEconomy() {
        return economy;
    }

    public TimeTask getTimeTask() {
        return timeTask;
    }
}
