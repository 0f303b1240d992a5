/*
 * Checks the plug-in across starts and stops on one plugins folder. It covers the files extracted
 * on first start, session totals kept in data.db across a restart, and a load that fails under a
 * database lock. It also covers the bStats config, choosing and falling back between languages,
 * config version handling, repair of bad settings and /hub reload. A restart reuses the same
 * Harness, so each later start sees the files and rows that the earlier one left.
 */
package com.caldato.hangupbonus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enable and disable, files, language, config version, reload, persistence and bStats.
 */
class LifecycleTest {
    @TempDir
    Path dir;

    @Test
    void firstStartExtractsFilesAndStopSavesSessionAcrossRestart() throws Exception {
        Harness h = new Harness(dir);
        // Nothing is written beforehand, so the first start must extract config.yml and both
        // language files.
        assertTrue(h.start().contains("Plugin enabled"));
        for (String file : new String[] {"config.yml", "lang/en_us.yml", "lang/zh_cn.yml"}) {
            assertTrue(Files.isRegularFile(dir.resolve("HangUpBonus/" + file)), file);
        }
        assertTrue(h.read("HangUpBonus/config.yml").contains("DrawTime: 20"));
        // 24000 ticks is 20 minutes at 20 ticks per second, which is exactly one draw at the
        // default DrawTime of 20.
        h.run("join Steve hub.use", "tick 24000");
        assertTrue(h.run("stop").contains("Plugin disabled"));

        // After the restart, the 20 idle minutes and a money total above zero must come back from
        // the database.
        h.start();
        String show = h.run("hub show Steve");
        assertTrue(show.contains("Idle time: 0d 0h 20m"), show);
        assertFalse(show.contains("Money earned: 0.00"), show);
        h.run("stop");
    }

    @Test
    void aFailedLoadWritesNothingOverTheStoredRows() throws Exception {
        Harness h = new Harness(dir);
        h.start();
        h.run("join Steve hub.use", "tick 24000", "stop");
        // A second connection holds an exclusive SQLite lock, so the plug-in's read of player_data
        // at start fails.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("HangUpBonus/data.db"))) {
            lock.createStatement().execute("BEGIN EXCLUSIVE");
            assertTrue(h.start().contains("Failed to load player data"));
            lock.createStatement().execute("ROLLBACK");
        }
        // The lock is already released, yet stop is still expected to report the one record as not
        // saved.
        assertTrue(h.run("join Steve hub.use", "tick 1200", "stop").contains("Failed to save 1 player records"));
        h.start();
        String show = h.run("hub show Steve");
        // The stored 20 minutes survive, so the failed load left the existing rows untouched.
        assertTrue(show.contains("Idle time: 0d 0h 20m"), show);
        h.run("stop");
    }

    @Test
    void metricsWriteTheirConfig() throws Exception {
        Harness h = new Harness(dir);
        h.start();
        // bStats keeps its own config folder next to HangUpBonus in the plugins folder, not inside
        // it.
        assertTrue(h.read("bStats/config.yml").contains("serverUuid:"));
        h.run("stop");
    }

    @Test
    void languageSettingSwitchesMessages() throws Exception {
        Harness h = new Harness(dir, "Language: zh_cn");
        // The Chinese file is used from enable onwards, for console messages too.
        assertTrue(h.start().contains("插件已启用"));
        String help = h.run("hub");
        assertTrue(help.contains("/hub reload - 重载配置、消息和数据"), help);
        // An unknown player name is shown with zero totals, not an error.
        assertTrue(h.run("hub show Nobody").contains("挂机时长：0天0小时0分钟"));
        h.run("stop");
    }

    @Test
    void unknownLanguageFallsBackToEnglish() throws Exception {
        Harness h = new Harness(dir, "Language: fr_fr");
        String start = h.start();
        // fr_fr has no file, so the English messages are used and the current language reports
        // en_us.
        assertTrue(start.contains("Failed to load language file 'fr_fr', using default"), start);
        assertTrue(start.contains("Plugin enabled"), start);
        assertEquals("en_us", h.plugin.getLanguageManager().getCurrentLanguage());
        h.run("stop");
    }

    @Test
    void defaultLanguageFollowsTheSystemLocale() throws Exception {
        Locale before = Locale.getDefault();
        // Language default follows the JVM default locale, so the test sets the locale and
        // restores it in finally for the other tests.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            Harness h = new Harness(dir, "Language: default");
            assertTrue(h.start().contains("Auto-detected system language: zh_cn"));
            assertTrue(h.run("hub set 1 Steve").contains("的等级已设为"));
            h.run("stop");
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void onlyMajorVersionChangeOverwritesConfigAndLanguageFiles() throws Exception {
        // Harness writes ConfigVersion 1.0.0, the same as the bundled version, and the test also
        // writes an edited English file.
        Harness h = new Harness(dir, "DrawTime: 5");
        h.write("lang/en_us.yml", "plugin:\n  enabled: \"edited\"\n");
        String start = h.start();
        // With the same version, neither file is overwritten: the edited message is printed and
        // DrawTime 5 is read.
        assertFalse(start.contains("overwriting"), start);
        assertTrue(start.contains("edited"), start);
        assertEquals(5, h.plugin.getConfigManager().getDrawTime());
        h.run("stop");

        // Lowering the stored version to 0.9.0 counts as a major change, so the config and the
        // language file are replaced by the bundled ones and DrawTime returns to 20.
        h.write("config.yml", "ConfigVersion: \"0.9.0\"\nDrawTime: 5\n");
        start = h.start();
        assertTrue(start.contains("Major version changed (0.9.0 → 1.0.0), overwriting config files"), start);
        assertTrue(start.contains("Plugin enabled"), start);
        assertEquals(20, h.plugin.getConfigManager().getDrawTime());
        assertTrue(h.read("HangUpBonus/lang/en_us.yml").contains("Plugin enabled"));
        h.run("stop");
    }

    @Test
    void invalidSettingsAreRepairedInOrder() throws Exception {
        Harness h = new Harness(dir, "DrawTime: 0", "MinMoney: -5", "MaxMoney: 3", "LevelIncome: \"0%\"");
        String start = h.start();
        // DrawTime 0 falls back to 20. MaxMoney 3 is only below MinMoney after MinMoney -5 has
        // been repaired, so the checks must run in this order.
        assertTrue(start.contains("DrawTime must be greater than 0, using default: 20"), start);
        assertTrue(start.contains("MaxMoney is less than MinMoney"), start);
        h.run("join Steve hub.use");
        // With the repaired settings, the one 20-minute draw is expected to pay 8.00.
        assertTrue(h.run("tick 24000").contains("earned 8.00 money"));
        h.run("stop");
    }

    @Test
    void reloadReadsChangedSettingsAndKeepsData() throws Exception {
        Harness h = new Harness(dir);
        h.start();
        // Reload needs a permission that Steve lacks.
        assertTrue(h.run("join Steve", "as Steve /hub reload").contains("[Steve] You do not have permission"));
        h.run("hub set 4 Alex");
        // The config is rewritten while the plug-in runs; DrawTime 1 is picked up only by the
        // reload.
        h.write("config.yml", "ConfigVersion: \"1.0.0\"\nDrawTime: 1\n");
        assertTrue(h.run("hub reload").contains("HangUpBonus reloaded"));
        assertEquals(1, h.plugin.getConfigManager().getDrawTime());
        // Reload keeps the level that was set before it.
        assertTrue(h.run("hub show Alex").contains("Level: 4"));
        h.run("stop");
    }
}
