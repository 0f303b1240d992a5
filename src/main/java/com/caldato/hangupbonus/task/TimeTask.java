/*
 * Tracks how long each player with the hub.use permission stays online, pays money, experience and
 * occasional levels at configured minute intervals, and then adds the session totals to stored
 * data. run calls tick for every online player, and tick advances the shared static maps, which
 * are all keyed by player name. savePlayerData reports those totals to the player, adds them
 * through DataManager and clears the player's entries. Session progress exists only in these maps
 * until savePlayerData or saveAllPlayerData writes it.
 */
package com.caldato.hangupbonus.task;

import com.caldato.hangupbonus.HangUpBonus;
import com.caldato.hangupbonus.config.ConfigManager;
import com.caldato.hangupbonus.config.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

import pers.tany.yukinoaapi.interfacepart.other.IDouble;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.other.ITime;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 计时任务类，累计玩家挂机时间、发放挂机奖励并保存玩家数据
 */
public class TimeTask implements Runnable {
    private final HangUpBonus plugin;
    private final ConfigManager configManager;
    private final DataManager dataManager;

    // 存储每个玩家对应的时间及收入情况
    public static Map<String, Integer> second = new ConcurrentHashMap<>();
    /**
     * Counts the whole minutes in the current session. It sets the reward intervals and is also
     * saved as the session's play time.
     */
    public static Map<String, Integer> minute = new ConcurrentHashMap<>();
    /**
     * Totals for the session after multipliers are applied. savePlayerData writes them only when
     * both the drawMoney and drawExp entries exist.
     */
    public static Map<String, Double> drawMoney = new ConcurrentHashMap<>();
    public static Map<String, Integer> drawExp = new ConcurrentHashMap<>();
    public static Map<String, Integer> drawLevel = new ConcurrentHashMap<>();

    // 权限倍率前缀
    private static final String PERMISSION_MULTIPLE_PREFIX = "hub.multiple.";

    public TimeTask(HangUpBonus plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.dataManager = plugin.getDataManager();
    }

    /**
     * 定时任务主体，每次运行为每个在线玩家累计一秒
     */
    @Override
    public void run() {
        // 如果是 Folia 服务器，使用区域线程处理每个玩家
        if (IScheduler.isFolia()) {
            // 遍历所有玩家，使用玩家实体调度处理
            for (Player player : Bukkit.getOnlinePlayers()) {
                // On Folia, each player's tick is scheduled on the thread that owns that entity,
                // so several ticks can run at once; the maps are concurrent for that reason.
                IScheduler.runAtEntity(plugin, player, () -> tick(player));
            }
            // Returning here keeps the plain loop below from ticking each player a second time.
            return;
        }

        // 普通服务器，正常处理所有玩家
        for (Player player : Bukkit.getOnlinePlayers()) {
            tick(player);
        }
    }

    /**
     * 单个玩家的挂机逻辑
     * @param player 目标玩家
     */
    private void tick(Player player) {
        // Players without hub.use gain nothing, not even seconds.
        if (!player.hasPermission("hub.use")) {
            return;
        }

        String playerName = player.getName();
        // merge returns the updated count. At 60 the entry is removed, so the next tick starts
        // again at 1, and every 60 ticks one minute is added.
        int currentSecond = second.merge(playerName, 1, Integer::sum);
        if (currentSecond >= 60) {
            second.remove(playerName);
            int currentMinute = minute.merge(playerName, 1, Integer::sum);
            // Rewards fire only on multiples of the draw time. With a draw time of 5 they fire at
            // minutes 5, 10, 15 and so on. The level check is nested inside, so with a level-up
            // time of 30 a level is gained only at minutes 30, 60 and so on.
            if (currentMinute % configManager.getDrawTime() == 0) {
                // 达到升级间隔时提升一级
                if (currentMinute % configManager.getLevelUpTime() == 0) {
                    // 计算玩家当前等级
                    int currentLevel = dataManager.getLevel(playerName) + drawLevel.getOrDefault(playerName, 0);

                    // 检查玩家是否已达到最大等级
                    if (currentLevel < configManager.getMaxLevel(player)) {
                        // The effective level is the stored level plus the levels gained this
                        // session. It is capped by the player's own maximum level from the config.
                        drawLevel.put(playerName, drawLevel.getOrDefault(playerName, 0) + 1);
                        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("reward.level-up")));
                    }
                }

                // 应用权限倍率
                double multiple = getPermissionMultiple(player);

                // 计算增长后的收益及经验
                int level = dataManager.getLevel(playerName) + drawLevel.getOrDefault(playerName, 0);
                // The level is recomputed after any level-up, so a new level already counts toward
                // this reward. If percentageNumber returns 0.1, then level 3 with a multiple of 2
                // gives (1 + 0.3) * 2 = 2.6.
                double levelMagnification = level * IDouble.percentageNumber(configManager.getLevelIncome());
                double totalMagnification = (1 + levelMagnification) * multiple;

                // 在配置范围内随机产生收益及经验
                double money = IRandom.randomNumber(configManager.getMinMoney(), configManager.getMaxMoney());
                int exp = IRandom.randomNumber(configManager.getMinExp(), configManager.getMaxExp());

                // 计算随机收益的加乘
                money = money * totalMagnification;
                // Experience is truncated toward zero: 7 * 1.5 = 10.5 gives 10.
                exp = (int)(exp * totalMagnification);

                // 发放奖励
                if (plugin.getEconomy() != null) {
                    // With no economy, nothing is deposited, but the money is still shown to the
                    // player and added to drawMoney.
                    plugin.getEconomy().depositPlayer(player, money);
                }
                player.giveExp(exp);

                // 向玩家发送发放奖励的信息
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("time", String.valueOf(currentMinute));
                placeholders.put("money", String.format("%.2f", money));
                placeholders.put("exp", String.valueOf(exp));

                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("reward.draw-money", placeholders)));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("reward.draw-exp", placeholders)));

                // 若拥有大于1的权限倍率，则发送倍率信息
                if (multiple > 1.0) {
                    // The multiple message appears only when a permission raised the rate above
                    // the default of 1.0.
                    Map<String, String> multiPlaceholders = new HashMap<>();
                    multiPlaceholders.put("multiple", String.format("%.1f", multiple));
                    player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("reward.permission-multiple", multiPlaceholders)));
                }

                // 更新玩家累计数据缓存
                drawMoney.put(playerName, drawMoney.getOrDefault(playerName, 0.0) + money);
                // These totals feed savePlayerData's summary and its writes to DataManager.
                drawExp.put(playerName, drawExp.getOrDefault(playerName, 0) + exp);
            }
        }
    }

    /**
     * 获取玩家的最高权限倍率
     * @param player 玩家对象
     * @return 玩家拥有的最高倍率，默认为1.0
     */
    private double getPermissionMultiple(Player player) {
        double maxMultiple = 1.0; // 默认倍率为1.0

        // Only granted nodes under hub.multiple. count, and the highest parsed value wins.
        // hub.multiple.1.5 gives 1.5. Values at or below 1.0 leave the default in place.
        for (PermissionAttachmentInfo permInfo : player.getEffectivePermissions()) {
            if (permInfo.getValue() && permInfo.getPermission().startsWith(PERMISSION_MULTIPLE_PREFIX)) {
                // A suffix that is not a number, such as hub.multiple.abc, is reported through a
                // warning and skipped. The scan then goes on.
                try {
                    // 提取前缀之后的部分作为倍率值
                    String permission = permInfo.getPermission();
                    String multipleStr = permission.substring(PERMISSION_MULTIPLE_PREFIX.length());

                    // 解析倍率值
                    double multiple = Double.parseDouble(multipleStr);

                    // 更新最大倍率
                    if (multiple > maxMultiple) {
                        maxMultiple = multiple;
                    }
                } catch (NumberFormatException e) {
                    // 处理无效的倍率格式
                    plugin.sendWarning("玩家 " + player.getName() + " 拥有无效的倍率权限: " + permInfo.getPermission());
                }
            }
        }

        return maxMultiple;
    }

    /**
     * 保存玩家的数据
     * @param player 玩家
     */
    public void savePlayerData(Player player) {
        String playerName = player.getName();
        // Data is written only if the player received at least one reward this session. Otherwise
        // the cache is just cleared, and any minutes counted are dropped.
        if (drawMoney.containsKey(playerName) && drawExp.containsKey(playerName)) {
            int totalMinute = minute.getOrDefault(playerName, 0);
            // The formatted time is split on colons and read as day, hour and minute in that
            // order.
            String[] strings = ITime.getDay(totalMinute).split(":");

            // 使用占位符格式化时间
            Map<String, String> timePlaceholders = new HashMap<>();
            timePlaceholders.put("day", strings[0]);
            timePlaceholders.put("hour", strings[1]);
            timePlaceholders.put("minute", strings[2]);
            String time = plugin.getLanguageManager().getMessage("format.time", timePlaceholders);

            // This is the number of levels gained this session only. addLevel adds it to the
            // stored level.
            int level = drawLevel.getOrDefault(playerName, 0);
            double money = drawMoney.getOrDefault(playerName, 0.0);
            int exp = drawExp.getOrDefault(playerName, 0);

            // 向玩家发送本次挂机的汇总信息
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("time", time);
            placeholders.put("level", String.valueOf(level));
            placeholders.put("money", String.format("%.2f", money));
            placeholders.put("exp", String.valueOf(exp));

            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("info.show-level", placeholders)));
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("info.show-money", placeholders)));
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("info.show-exp", placeholders)));

            // 写入数据
            dataManager.addMinute(playerName, totalMinute);
            dataManager.addLevel(playerName, level);
            dataManager.addMoney(playerName, money);
            dataManager.addExp(playerName, exp);
        }

        // 清除缓存
        second.remove(playerName);
        // The cache is cleared in every case, so a second call for the same player finds no totals
        // and adds nothing twice.
        minute.remove(playerName);
        drawMoney.remove(playerName);
        drawExp.remove(playerName);
        drawLevel.remove(playerName);
    }

    /**
     * 保存所有在线玩家的数据
     */
    public void saveAllPlayerData() {
        // Runs the same save and clear for each online player in turn.
        for (Player player : Bukkit.getOnlinePlayers()) {
            savePlayerData(player);
        }
    }
}
