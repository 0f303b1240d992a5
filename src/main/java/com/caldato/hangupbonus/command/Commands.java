/*
 * Handles the HangUpBonus command by dispatching on the first argument and the argument count to
 * reload, baltop, show, up and set, each guarded by a permission, with help text for anything
 * else. Displayed statistics combine the totals stored in DataManager with the amounts held in
 * TimeTask's static maps (minute, drawLevel, drawMoney, drawExp). All output text comes from
 * LanguageManager, filled from placeholder maps and colored through IString. The leaderboard pages
 * through every ranked entry and, for player senders, adds clickable previous and next buttons
 * that rerun the baltop command with the neighbouring page.
 */
package com.caldato.hangupbonus.command;

import com.caldato.hangupbonus.HangUpBonus;
import com.caldato.hangupbonus.config.DataManager;
import com.caldato.hangupbonus.task.TimeTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.jsonText.IBungee;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.other.ITime;
import pers.tany.yukinoaapi.interfacepart.player.IPlayer;

public class Commands implements CommandExecutor {

    private final HangUpBonus plugin;
    /**
     * Captured once in the constructor, so the plugin must have created its DataManager before
     * this object is built.
     */
    private final DataManager dataManager;

    public Commands(HangUpBonus plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Reload command
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Reload is allowed either by the hub.reload permission or by op status.
            if (!sender.hasPermission("hub.reload") && !sender.isOp()) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }
            try {
                // Language reloads first, so the success or failure message below already uses the
                // new text. Any exception is reported to the sender and the console with a stack
                // trace, and the command still returns true.
                plugin.getLanguageManager().loadLanguage();
                plugin.getConfigManager().loadConfig();
                plugin.getDataManager().reloadData();
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.reload-success"));
            } catch (Exception e) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.reload-failed", "error", e.getMessage()));
                plugin.sendError("Reload exception: " + e.getMessage());
                e.printStackTrace();
            }
            return true;
        }

        // Baltop command
        if (args.length == 1 && args[0].equalsIgnoreCase("baltop")) {
            // Unlike reload and set, there is no op fallback here; only the hub.baltop permission
            // is checked.
            if (!sender.hasPermission("hub.baltop")) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }
            showLeaderboard(sender, 1);
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("baltop")) {
            if (!sender.hasPermission("hub.baltop")) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }
            int page;
            try {
                page = Integer.parseInt(args[1]);
                // Zero or negative pages are sent into the same catch as non-numeric input, giving
                // one invalid-page message. Pages above the total are clamped later in
                // showLeaderboard.
                if (page < 1) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.invalid-page"));
                return true;
            }
            showLeaderboard(sender, page);
            return true;
        }

        // Show command (self)
        if (sender instanceof Player && args.length == 1 && args[0].equalsIgnoreCase("show")) {
            if (!sender.hasPermission("hub.show")) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }
            Player player = (Player) sender;
            showPlayerInfo(sender, player.getName(), true);
            return true;
        }

        // Show command (others)
        if (args.length == 2 && args[0].equalsIgnoreCase("show")) {
            // Works for any name given, online or not; the name is passed unchanged to the
            // DataManager lookups.
            if (!sender.hasPermission("hub.show.others")) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }
            String targetName = args[1];
            showPlayerInfo(sender, targetName, false);
            return true;
        }

        // Upgrade command
        if (sender instanceof Player && args.length == 1 && args[0].equalsIgnoreCase("up")) {
            if (!sender.hasPermission("hub.up")) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }

            Player player = (Player) sender;

            // Check economy
            if (plugin.getEconomy() == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("error.economy-not-loaded"));
                return true;
            }

            // Check max level
            int maxLevel = plugin.getConfigManager().getMaxLevel(player);
            // The comparison uses only the stored level from DataManager; the drawLevel amount
            // that the displays add is not included.
            if (dataManager.getLevel(player.getName()) >= maxLevel) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("max", String.valueOf(maxLevel));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("upgrade.max-level", placeholders)));
                return true;
            }

            // Check money
            if (plugin.getEconomy().getBalance(player) < plugin.getConfigManager().getSpendMoney()) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("money", String.valueOf(plugin.getConfigManager().getSpendMoney()));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("upgrade.no-money", placeholders)));
                return true;
            }

            // Check EXP
            if (player.getTotalExperience() < plugin.getConfigManager().getSpendExp()) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("exp", String.valueOf(plugin.getConfigManager().getSpendExp()));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("upgrade.no-exp", placeholders)));
                return true;
            }

            // Deduct and upgrade
            plugin.getEconomy().withdrawPlayer(player, plugin.getConfigManager().getSpendMoney());
            IPlayer.giveExp(player, -plugin.getConfigManager().getSpendExp());
            dataManager.addLevel(player.getName(), 1);

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("level", String.valueOf(dataManager.getLevel(player.getName())));
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("upgrade.success", placeholders)));
            return true;
        }

        // Set command
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            if (!sender.hasPermission("hub.set") && !sender.isOp()) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return true;
            }
            int level;
            try {
                // Level 0 is accepted; a negative or non-numeric value gets invalid-number. For
                // example, "set 5 Steve" sets Steve's stored level to 5.
                level = Integer.parseInt(args[1]);
                if (level < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.invalid-number"));
                return true;
            }
            // The target name is not checked against known or online players before it is written.
            String targetName = args[2];
            dataManager.setLevel(targetName, level);

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", targetName);
            placeholders.put("level", String.valueOf(level));
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.set-success", placeholders)));
            return true;
        }

        // Help command
        sendHelp(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        List<String> helpMessages;
        // The console check comes first; otherwise ops get the op help list and everyone else gets
        // the player list.
        if (sender instanceof ConsoleCommandSender) {
            helpMessages = plugin.getLanguageManager().getMessageList("command.help-console");
        } else if (sender.isOp()) {
            helpMessages = plugin.getLanguageManager().getMessageList("command.help-op");
        } else {
            helpMessages = plugin.getLanguageManager().getMessageList("command.help-player");
        }
        helpMessages.forEach(msg -> sender.sendMessage(IString.color(msg)));
    }

    private void showLeaderboard(CommandSender sender, int page) {
        // Get all ranked players
        List<Map.Entry<String, Integer>> allPlayers = dataManager.getTopPlayers(Integer.MAX_VALUE);

        if (allPlayers.isEmpty()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("rank.no-rank")));
            return;
        }

        int playersPerPage = plugin.getConfigManager().getRankPlayersPerPage();
        // With 23 entries and 10 per page, ceil(2.3) gives 3 pages.
        int totalPages = (int) Math.ceil((double) allPlayers.size() / playersPerPage);

        // Out-of-range requests are clamped, so asking for page 5 of 3 shows page 3.
        if (page > totalPages) {
            page = totalPages;
        }
        if (page < 1) {
            page = 1;
        }

        // With page 2, 10 per page and 23 entries, startIndex is 10, endIndex is min(20, 23) = 20,
        // and rank numbering starts at 11.
        int startIndex = (page - 1) * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, allPlayers.size());

        // Send header
        Map<String, String> titlePlaceholders = new HashMap<>();
        titlePlaceholders.put("page", String.valueOf(page));
        titlePlaceholders.put("total", String.valueOf(totalPages));
        sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("rank.title", titlePlaceholders)));

        // Send player entries
        int rank = startIndex + 1;
        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<String, Integer> entry = allPlayers.get(i);
            String name = entry.getKey();
            // The time uses the entry's value from getTopPlayers plus TimeTask's minutes, while
            // the other fields are looked up again by name.
            int totalMinute = entry.getValue() + TimeTask.minute.getOrDefault(name, 0);
            String time = formatTime(totalMinute);
            int level = dataManager.getLevel(name) + TimeTask.drawLevel.getOrDefault(name, 0);
            double money = dataManager.getMoney(name) + TimeTask.drawMoney.getOrDefault(name, 0.0);
            int exp = dataManager.getExp(name) + TimeTask.drawExp.getOrDefault(name, 0);

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("rank", String.valueOf(rank));
            placeholders.put("player", name);
            placeholders.put("time", time);
            placeholders.put("level", String.valueOf(level));
            // Money is always shown with two decimals, so 12.5 becomes "12.50".
            placeholders.put("money", String.format("%.2f", money));
            placeholders.put("exp", String.valueOf(exp));

            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("rank.show-rank", placeholders)));
            rank++;
        }

        // Send page buttons if sender is player and there are multiple pages
        if (sender instanceof Player && totalPages > 1) {
            sendPageButtons((Player) sender, page, totalPages);
        } else if (totalPages > 1) {
            Map<String, String> footerPlaceholders = new HashMap<>();
            footerPlaceholders.put("page", String.valueOf(page));
            footerPlaceholders.put("total", String.valueOf(totalPages));
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("rank.footer-console", footerPlaceholders)));
        }
    }

    /**
     * Builds one line of previous button, separator and next button, using the disabled variant at
     * the first and last page.
     */
    private void sendPageButtons(Player player, int currentPage, int totalPages) {
        String leftButton = plugin.getLanguageManager().getMessage("rank.button-prev");
        String separator = plugin.getLanguageManager().getMessage("rank.button-separator");
        String rightButton = plugin.getLanguageManager().getMessage("rank.button-next");
        String leftHover = plugin.getLanguageManager().getMessage("rank.hover-prev");
        String rightHover = plugin.getLanguageManager().getMessage("rank.hover-next");

        StringBuilder fullMessage = new StringBuilder();

        if (currentPage > 1) {
            fullMessage.append(leftButton);
        } else {
            String disabledLeft = plugin.getLanguageManager().getMessage("rank.button-prev-disabled");
            fullMessage.append(disabledLeft);
        }

        fullMessage.append(separator);

        if (currentPage < totalPages) {
            fullMessage.append(rightButton);
        } else {
            String disabledRight = plugin.getLanguageManager().getMessage("rank.button-next-disabled");
            fullMessage.append(disabledRight);
        }

        String message = fullMessage.toString();

        if (currentPage == 1 && currentPage == totalPages) {
            // Only one page, send simple message
            player.sendMessage(IString.color(message));
            return;
        }

        // On a middle page both buttons are clickable, so they go out together on one line
        if (currentPage > 1 && currentPage < totalPages) {
            player.spigot().sendMessage(pageButton(leftButton, leftHover, "/hub baltop " + (currentPage - 1)),
                    new TextComponent(TextComponent.fromLegacyText(IString.color(separator))),
                    pageButton(rightButton, rightHover, "/hub baltop " + (currentPage + 1)));
            return;
        }

        // Send with clickable buttons
        String tempMessage = message;
        if (currentPage > 1) {
            tempMessage = sendPartWithCommand(player, tempMessage, leftButton, leftHover, "/hub baltop " + (currentPage - 1));
        }
        if (currentPage < totalPages) {
            tempMessage = sendPartWithCommand(player, tempMessage, rightButton, rightHover, "/hub baltop " + (currentPage + 1));
        }
        // If no buttons were added (disabled), just send the message (already has disabled buttons)
        if (tempMessage.equals(message)) {
            player.sendMessage(IString.color(message));
        }
    }

    private TextComponent pageButton(String button, String hoverText, String command) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(IString.color(button)));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(IString.color(hoverText))));
        return component;
    }

    /**
     * Sends nothing and returns the input unchanged if the part is absent. Otherwise it sends the
     * whole message with the part clickable and returns the message with every occurrence of the
     * part removed.
     */
    private String sendPartWithCommand(Player player, String message, String part, String hoverText, String command) {
        if (!message.contains(part)) {
            return message;
        }
        // Send the message with the part made clickable
        IBungee.sendPartShowCommandMessage(player, message, part, part, hoverText, command, true);
        // Return the message without the part that was handled
        return message.replace(part, "");
    }

    private void showPlayerInfo(CommandSender sender, String playerName, boolean isSelf) {
        // Unlike the leaderboard, the stored minutes here come from getMinute rather than from a
        // top-list entry.
        int totalMinute = dataManager.getMinute(playerName) + TimeTask.minute.getOrDefault(playerName, 0);
        String time = formatTime(totalMinute);
        int level = dataManager.getLevel(playerName) + TimeTask.drawLevel.getOrDefault(playerName, 0);
        double money = dataManager.getMoney(playerName) + TimeTask.drawMoney.getOrDefault(playerName, 0.0);
        int exp = dataManager.getExp(playerName) + TimeTask.drawExp.getOrDefault(playerName, 0);

        Map<String, String> placeholders = new HashMap<>();
        // Viewing yourself swaps your name for the localized info.self text and uses a separate
        // message list.
        placeholders.put("player", isSelf ? plugin.getLanguageManager().getMessage("info.self") : playerName);
        placeholders.put("time", time);
        placeholders.put("level", String.valueOf(level));
        placeholders.put("money", String.format("%.2f", money));
        placeholders.put("exp", String.valueOf(exp));

        List<String> infoLines = plugin.getLanguageManager().getMessageList(isSelf ? "info.show-info-self" : "info.show-info", placeholders);
        for (String line : infoLines) {
            sender.sendMessage(IString.color(line));
        }
    }

    private String formatTime(int totalMinutes) {
        // Expects at least three colon-separated fields, read as day, hour and minute; fewer
        // fields would throw ArrayIndexOutOfBoundsException.
        String[] parts = ITime.getDay(totalMinutes).split(":");
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("day", parts[0]);
        placeholders.put("hour", parts[1]);
        placeholders.put("minute", parts[2]);
        return plugin.getLanguageManager().getMessage("format.time", placeholders);
    }
}
