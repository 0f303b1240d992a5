/*
 * Runs idle sessions on a one-minute draw with money and experience fixed at 10, so each payout
 * can be checked to the cent. It traces multipliers, level income, the level cap, how session time
 * is stored on move and quit, and offline earnings paid at the next join. Logout times are read
 * and backdated through DataManager to fake hours spent offline.
 */
package com.caldato.hangupbonus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Idle rewards, level-ups, session saving and offline earnings.
 */
class RewardTest {
    /**
     * MinMoney equals MaxMoney and MinExp equals MaxExp, so each draw pays exactly 10 of each
     * before multipliers.
     */
    private static final String[] FIXED = {"DrawTime: 1", "MinMoney: 10", "MaxMoney: 10", "MinExp: 10", "MaxExp: 10"};

    @TempDir
    Path dir;

    /**
     * Appends a test's own config lines after FIXED.
     */
    private static String[] config(String... more) {
        String[] all = java.util.Arrays.copyOf(FIXED, FIXED.length + more.length);
        System.arraycopy(more, 0, all, FIXED.length, more.length);
        return all;
    }

    @Test
    void idlePlayersEarnMoneyExperienceAndLevelsWithBestMultiplier() throws Exception {
        Harness h = new Harness(dir, config("LevelUpTime: 2", "LevelIncome: \"10%\""));
        h.start();
        // Steve holds multipliers 1.5 and 2 and one that is not a number; Alex lacks hub.use and
        // must get nothing.
        h.run("join Steve hub.use hub.multiple.1.5 hub.multiple.2 hub.multiple.abc", "join Alex");
        String first = h.run("tick 1200");
        // The highest multiplier wins: 10 × 2 = 20 money and 20 experience, while the malformed
        // node is only warned about.
        assertTrue(first.contains("[Steve] You idled 1 minutes and earned 20.00 money"), first);
        assertTrue(first.contains("[Steve] You idled 1 minutes and earned 20 experience"), first);
        assertTrue(first.contains("[Steve] Your permission multiplier: x2.0"), first);
        assertTrue(first.contains("无效的倍率权限: hub.multiple.abc"), first);
        assertFalse(first.contains("[Alex]"), first);
        String second = h.run("tick 1200");
        // LevelUpTime 2 raises Steve to level 1 after the second minute, and LevelIncome 10% makes
        // that draw 10 × 2 × 1.1 = 22.
        assertTrue(second.contains("[Steve] Your idle level went up by one"), second);
        assertTrue(second.contains("earned 22.00 money"), second);
        // The totals are 20 + 22 = 42 money and 42 experience.
        assertTrue(h.run("eco Steve").contains("Steve balance: 42.00"));
        assertTrue(h.run("xp Steve").contains("Steve experience: 42"));
        h.run("stop");
    }

    @Test
    void levelUpsStopAtMaxLevelUnlessAPermissionRaisesIt() throws Exception {
        Harness h = new Harness(dir, config("LevelUpTime: 1", "MaxLevel: 1"));
        h.start();
        // Alex's node is upper-case, so the check ignores case; the non-numeric node does not push
        // the cap past 3.
        h.run("join Steve hub.use", "join Alex hub.use HUB.MaxLevel.3 hub.maxlevel.x");
        // 6000 ticks is 5 minutes, so with LevelUpTime 1 only the cap limits the level-ups.
        String out = h.run("tick 6000");
        assertEquals(1, Harness.count(out, "[Steve] Your idle level went up"), out);
        assertEquals(3, Harness.count(out, "[Alex] Your idle level went up"), out);
        h.run("stop");
    }

    @Test
    void activityAndQuitAddTheSessionOnlyAfterAReward() throws Exception {
        Harness h = new Harness(dir, config());
        h.start();
        h.run("join Steve hub.use", "tick 1200");
        // Moving ends the session: its 10.00 is reported and 1 minute joins the stored total.
        String moved = h.run("move Steve");
        assertTrue(moved.contains("[Steve] Money earned this session: 10.00"), moved);
        assertTrue(h.run("hub show Steve").contains("Idle time: 0d 0h 1m"));
        h.run("tick 1200");
        // Quit reports the minute rewarded since the move, not since the join.
        assertTrue(h.run("quit Steve").contains("(idle for 0d 0h 1m)"));
        // 600 ticks is 30 seconds, short of a draw, so nothing is rewarded and quit adds nothing.
        h.run("join Steve hub.use", "tick 600");
        assertFalse(h.run("quit Steve").contains("this session"));
        String show = h.run("hub show Steve");
        // The totals are two rewarded minutes and 2 × 10 = 20.00 money.
        assertTrue(show.contains("Idle time: 0d 0h 2m") && show.contains("Money earned: 20.00"), show);
        h.run("stop");
    }

    @Test
    void offlineTimeIsPaidAtJoinCappedAndAboveTheDrawTime() throws Exception {
        // Draws every 10 minutes at 10 each, one level per 60 minutes and no level income; offline
        // time is capped at 120 minutes and paid at half rate.
        Harness h = new Harness(dir, "DrawTime: 10", "LevelUpTime: 60", "MinMoney: 10", "MaxMoney: 10",
                "MinExp: 10", "MaxExp: 10", "LevelIncome: \"0%\"", "OfflineEarnings:", "  Enabled: true",
                "  MaxMinutes: 120", "  RateMultiplier: 0.5");
        h.start();
        h.run("join Steve hub.offline", "quit Steve");
        long stamp = h.plugin.getDataManager().getLogoutTime("Steve");
        assertTrue(stamp > 0);
        // Backdating the logout by 3 hours gives 180 minutes offline, which the cap cuts to 120.
        h.plugin.getDataManager().setLogoutTime("Steve", stamp - 3 * 3600_000L);
        // 20 ticks is one second, which lets the payment at join run.
        String paid = h.run("join Steve hub.offline", "tick 20");
        assertTrue(paid.contains("[Steve] Offline earnings for 0d 2h 0m at 50% of the idle rate:"), paid);
        // 120 / 10 = 12 draws, × 10 × 0.5 = 60 money and 60 experience, and 120 / 60 = 2 levels.
        assertTrue(paid.contains("[Steve] Money: 60.00, experience: 60, levels: 2"), paid);
        assertTrue(h.run("eco Steve").contains("balance: 60.00"));
        // The stamp is cleared after payment, so the same time is not paid twice.
        assertEquals(0L, h.plugin.getDataManager().getLogoutTime("Steve"));

        h.run("quit Steve");
        // Five minutes is shorter than the 10-minute draw, so nothing is paid, yet the stamp is
        // still cleared.
        h.plugin.getDataManager().setLogoutTime("Steve", System.currentTimeMillis() - 5 * 60_000L);
        assertFalse(h.run("join Steve hub.offline", "tick 20").contains("Offline earnings"));
        assertEquals(0L, h.plugin.getDataManager().getLogoutTime("Steve"));

        // A join without hub.offline adds no offline time, so the stored idle time is still the
        // 120 minutes paid at the first join.
        h.run("quit Steve", "join Steve", "tick 20");
        assertTrue(h.run("hub show Steve").contains("Idle time: 0d 2h 0m"));
        h.run("quit Steve", "stop");
    }
}
