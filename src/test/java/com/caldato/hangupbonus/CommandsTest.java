/*
 * Drives the /hub subcommands through Harness console lines such as "join", "tick", "as" and
 * "hub", then checks the replies printed to the console or to a named player. Each test starts the
 * plug-in on its own empty folder and ends with "stop". The last test builds the server by hand
 * and expects no Vault economy to be found.
 */
package com.caldato.hangupbonus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TickScheduler;

/**
 * The /hub subcommands and their permission, argument and economy checks.
 */
class CommandsTest {
    /**
     * JUnit supplies a fresh empty folder for each test, used as the plugins folder, so no data.db
     * or config.yml carries over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void baltopPagesClampsAndRejectsBadPages() throws Exception {
        // One player per page and a one-minute draw: A, B and C join a minute apart, so A idles 3
        // minutes, B 2 and C 1. That fixes the ranking order and gives three pages.
        Harness h = new Harness(dir, "DrawTime: 1", "RankPlayersPerPage: 1");
        h.start();
        assertTrue(h.run("hub baltop").contains("Nobody is ranked yet"));
        // The test relies on each move adding the rewarded minutes to the stored totals that the
        // ranking reads.
        h.run("join A hub.use", "tick 1200", "join B hub.use", "tick 1200", "join C hub.use", "tick 1200",
                "move A", "move B", "move C");
        String page = h.run("hub baltop 2");
        assertTrue(page.contains("Idle ranking 2/3") && page.contains("#2 B - 0d 0h 2m"), page);
        assertTrue(page.contains("Page 2/3"), page);
        // Page 9 is past the end and is expected to clamp to the last page, 3, instead of failing.
        assertTrue(h.run("hub baltop 9").contains("#3 C - 0d 0h 1m"));
        // Zero and a non-number get the same rejection.
        assertTrue(h.run("hub baltop 0").contains("The page must be a whole number"));
        assertTrue(h.run("hub baltop x").contains("The page must be a whole number"));
        // hub.use alone does not grant the ranking.
        assertTrue(h.run("as A /hub baltop").contains("[A] You do not have permission"));
        h.run("join D hub.baltop");
        // A player sender also gets clickable page buttons; on the middle page, 2, they point to
        // pages 1 and 3.
        String buttons = h.run("as D /hub baltop 2");
        assertTrue(buttons.contains("[D] [« Previous] [click: /hub baltop 1] | [Next »] [click: /hub baltop 3]\n"), buttons);
        // Only one Next button may appear, so the button line is printed once.
        assertEquals(1, Harness.count(buttons, "Next"), buttons);
        String first = h.run("as D /hub baltop");
        // On page 1, Previous has no click target, since there is no page 0.
        assertTrue(first.contains("[D] [« Previous] | [Next »] [click: /hub baltop 2]"), first);
        h.run("stop");
    }

    @Test
    void showGivesOwnOrAnotherPlayersTotals() throws Exception {
        Harness h = new Harness(dir);
        h.start();
        // The console sets the level before Steve has ever joined, so the level must be kept for a
        // name that is not online.
        h.run("hub set 3 Steve", "join Steve hub.show", "join Alex");
        String self = h.run("as Steve /hub show");
        assertTrue(self.contains("[Steve] ==== You ====") && self.contains("[Steve] Your level: 3"), self);
        // hub.show covers only the sender's own totals; naming another player is refused.
        assertTrue(h.run("as Steve /hub show Alex").contains("[Steve] You do not have permission"));
        assertTrue(h.run("as Alex /hub show").contains("[Alex] You do not have permission"));
        assertTrue(h.run("hub show Steve").contains("Level: 3"));
        h.run("stop");
    }

    @Test
    void upSpendsMoneyAndExperienceUpToTheCap() throws Exception {
        // A level costs 100 money and 50 experience, and MaxLevel 1 allows a single purchase.
        Harness h = new Harness(dir, "SpendMoney: 100", "SpendExp: 50", "MaxLevel: 1");
        h.start();
        h.run("join Steve hub.up");
        // With no money, the money check answers first.
        assertTrue(h.run("as Steve /hub up").contains("[Steve] One level costs 100 money"));
        h.run("eco give Steve 150");
        // With 150 money but no experience, the experience check fails, so money is checked before
        // experience.
        assertTrue(h.run("as Steve /hub up").contains("[Steve] One level costs 50 experience"));
        h.run("xp Steve 80");
        assertTrue(h.run("as Steve /hub up").contains("[Steve] You are now level 1"));
        // Each cost is taken once: 150 - 100 = 50 money and 80 - 50 = 30 experience are left.
        assertTrue(h.run("eco Steve").contains("balance: 50.00"));
        assertTrue(h.run("xp Steve").contains("experience: 30"));
        // A second purchase at level 1 hits the cap instead of spending again.
        assertTrue(h.run("as Steve /hub up").contains("[Steve] You are at the highest level, 1"));
        h.run("stop");
    }

    @Test
    void setTakesOnlyNonNegativeLevelsFromPermittedSenders() throws Exception {
        Harness h = new Harness(dir);
        h.start();
        assertTrue(h.run("hub set 5 Steve").contains("The level of Steve is now 5"));
        // A negative level gets the same message as a non-number.
        assertTrue(h.run("hub set -1 Steve").contains("The level must be a whole number"));
        assertTrue(h.run("join Alex", "as Alex /hub set 9 Steve").contains("[Alex] You do not have permission"));
        // The op flag alone is enough to set levels, and 7 replaces the earlier 5.
        assertTrue(h.run("join Op op", "as Op /hub set 7 Steve").contains("[Op] The level of Steve is now 7"));
        assertTrue(h.run("hub show Steve").contains("Level: 7"));
        h.run("stop");
    }

    @Test
    void helpDependsOnTheSender() throws Exception {
        Harness h = new Harness(dir);
        h.start();
        String console = h.run("hub");
        // The console is shown the admin lines but is not offered /hub up.
        assertTrue(console.contains("/hub set <level> <player>") && !console.contains("/hub up"), console);
        String op = h.run("join Op op", "as Op /hub help");
        // An op is shown both the player lines and the admin lines.
        assertTrue(op.contains("[Op] /hub up") && op.contains("[Op] /hub reload"), op);
        String player = h.run("join Alex", "as Alex /hub");
        // A player without extra permissions is offered /hub up but not reload.
        assertTrue(player.contains("[Alex] /hub up") && !player.contains("/hub reload"), player);
        h.run("stop");
    }

    @Test
    void withoutAnEconomyEnableWarnsAndUpRefuses() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The server is built by hand with a tick scheduler and a raw output stream, so the
        // Harness check for missing messages does not apply here.
        Server server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8), new TickScheduler());
        Bukkit.setServer(server);
        JavaPlugin plugin = server.getPluginManager().loadPlugin(getClass().getClassLoader(), dir.toFile());
        server.getPluginManager().enablePlugin(plugin);
        // Steve is not an op and holds only hub.up; he has to be added to the online list by hand.
        Player steve = new Player(server, "Steve", false, List.of("hub.up"));
        server.getOnlinePlayers().add(steve);
        server.dispatchCommand(steve, "hub up");
        server.getPluginManager().disablePlugins();
        String text = out.toString(StandardCharsets.UTF_8);
        // The warning is expected on the console at enable and as Steve's reply to /hub up, and no
        // level may be granted.
        assertTrue(text.contains("[HangUpBonus WARNING] No Vault economy found"), text);
        assertTrue(text.contains("[Steve] No Vault economy found"), text);
        assertFalse(text.contains("You are now level"), text);
    }
}
