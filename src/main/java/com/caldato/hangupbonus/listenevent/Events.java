/*
 * Listens for player activity and pays offline compensation. Move, interact, drop, command and
 * quit events all forward to TimeTask.savePlayerData when a TimeTask exists. On quit, the logout
 * time is also stamped in DataManager if offline rewards are enabled and the player holds
 * hub.offline. On join, player data is initialised, and 20 ticks later that stamp is read and
 * cleared. Its elapsed minutes become reward cycles and capped level-ups, paid as money and
 * experience, added to the stored statistics and reported through language-file messages.
 */
package com.caldato.hangupbonus.listenevent;

import com.caldato.hangupbonus.HangUpBonus;
import com.caldato.hangupbonus.config.ConfigManager;
import com.caldato.hangupbonus.config.DataManager;
import com.caldato.hangupbonus.task.TimeTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

import pers.tany.yukinoaapi.interfacepart.other.IDouble;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.other.ITime;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * @apiNote Bukkit事件监听器,处理活动检测和离线补偿
 * <p>
 * 功能:
 * <ul>
 *     <li>监听玩家活动(移动、交互、丢弃物品、发送命令)</li>
 *     <li>检测到活动时保存玩家数据</li>
 *     <li>玩家退出时保存玩家数据</li>
 *     <li>玩家加入时处理离线补偿</li>
 * </ul>
 * <p>
 * 离线补偿:
 * <ul>
 *     <li>记录玩家离线时间(仅在持有 hub.offline 权限时记录)</li>
 *     <li>玩家加入时计算离线期间的收益</li>
 *     <li>支持权限倍率叠加(基础权限倍率 × 离线权限倍率)</li>
 *     <li>根据配置的最大离线分钟数限制补偿时长</li>
 *     <li>通过配置控制功能开关</li>
 * </ul>
 */
public class Events implements Listener {

    // 主插件实例引用
    private final HangUpBonus plugin;

    // 倍率权限前缀
    private static final String PERMISSION_MULTIPLE_PREFIX = "hub.multiple.";
    /**
     * Read separately from the base multiplier prefix; the two maxima are multiplied together.
     */
    private static final String PERMISSION_OFFLINE_MULTIPLE_PREFIX = "hub.offline.multiple.";

    /**
     * @apiNote 事件监听器构造函数
     * <p>
     * 流程:
     * <ul>
     *     <li>保存主插件实例</li>
     * </ul>
     *
     * @param plugin HangUpBonus 主插件实例
     */
    public Events(HangUpBonus plugin) {
        this.plugin = plugin;
    }

    /**
     * @apiNote 监听玩家加入事件,初始化玩家数据和处理离线补偿
     * <p>
     * 流程:
     * <ul>
     *     <li>获取玩家对象</li>
     *     <li>在数据管理器中初始化玩家数据</li>
     *     <li>延迟 1 秒执行离线收益计算</li>
     * </ul>
     *
     * @param evt 玩家加入事件对象
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent evt) {
        Player player = evt.getPlayer();
        // The name is the DataManager key; the delayed task captures the Player object itself.
        String playerName = player.getName();

        // 1. 初始化玩家数据
        plugin.getDataManager().initPlayerData(playerName);

        // 2. 延迟 1 秒执行离线收益计算
        IScheduler.runAtEntityLater(plugin, player, () -> processOfflineEarnings(player), 20L);
    }

    /**
     * @apiNote 处理玩家离线收益
     * <p>
     * 流程:
     * <ul>
     *     <li>检查玩家是否在线</li>
     *     <li>检查离线功能是否启用</li>
     *     <li>检查玩家是否持有离线权限</li>
     *     <li>获取玩家退出时间并清空记录</li>
     *     <li>计算离线分钟数</li>
     *     <li>应用最大离线限制</li>
     *     <li>计算各项离线收益(倍率叠加)</li>
     *     <li>发放金钱和经验</li>
     *     <li>更新等级和统计数据</li>
     *     <li>发送补偿信息给玩家</li>
     * </ul>
     *
     * @param player 需要处理离线收益的玩家
     */
    private void processOfflineEarnings(Player player) {
        // The player may have left during the 20-tick delay.
        if (!player.isOnline()) {
            return; // 1. 玩家已退出,取消处理
        }

        ConfigManager configManager = plugin.getConfigManager();

        // 3. 检查离线功能是否启用
        if (!configManager.isOfflineEnabled()) {
            return;
        }

        // 4. 检查玩家是否持有离线权限
        if (!player.hasPermission("hub.offline")) {
            // Returning here leaves any logout stamp in place, so it is used at a later join when
            // both checks pass.
            return;
        }

        String playerName = player.getName();
        DataManager dataManager = plugin.getDataManager();

        // 5. 获取退出时间
        long logoutTime = dataManager.getLogoutTime(playerName);
        // Zero means never stamped or already consumed by an earlier join.
        if (logoutTime <= 0) {
            return; // 无离线记录
        }

        // 清空退出时间(防止重复计算)
        dataManager.setLogoutTime(playerName, 0L);

        // 6. 计算离线分钟数
        long now = System.currentTimeMillis();
        long elapsedMs = now - logoutTime;
        // Integer division drops partial minutes, so 125,000 ms counts as 2 minutes.
        int elapsedMinutes = (int) (elapsedMs / 60000L);

        // 7. 检查是否达到最小奖励分钟数
        if (elapsedMinutes < configManager.getDrawTime()) {
            // The stamp is already cleared, so an absence shorter than the draw time pays nothing
            // and is not carried over.
            return;
        }

        // 8. 应用最大离线限制
        int maxMinutes = configManager.getOfflineMaxMinutes();
        if (elapsedMinutes > maxMinutes) {
            // The capped value is used for payouts, statistics and the displayed time alike.
            elapsedMinutes = maxMinutes;
        }

        // 9. 分别计算奖励次数和晋升次数(不同的时间单位)
        int rewardCycles = elapsedMinutes / configManager.getDrawTime();
        // Example: 130 minutes with a draw time of 10 and a level-up time of 60 gives 13 reward
        // cycles and 2 level-ups; at level 9 with a cap of 10, only 1 level-up is applied.
        int levelUpCycles = elapsedMinutes / configManager.getLevelUpTime(); // 晋升时间(分钟)
        int currentLevel = dataManager.getLevel(playerName);                 // 获取当前等级
        int maxLevel = configManager.getMaxLevel(player);                    // 获取等级上限
        int actualLevelUps = Math.min(levelUpCycles, maxLevel - currentLevel); // 实际可晋升次数
        // Clamped because a cap lowered below the current level makes maxLevel minus currentLevel
        // negative.
        if (actualLevelUps < 0) actualLevelUps = 0;

        // 10. 计算离线倍率
        double offlineRate = configManager.getOfflineRateMultiplier();
        // Each factor is the best matching node or 1.0, so nodes for 2.0 and 1.5 give 3.0.
        double permMultiple = getPermissionMultiple(player, PERMISSION_MULTIPLE_PREFIX)
                * getPermissionMultiple(player, PERMISSION_OFFLINE_MULTIPLE_PREFIX);

        // 等级收益使用平均等级,而非静态当前等级
        // 思路:晋级是分散在离线期间的均匀增长过程,假设每次晋级平均持续时间相同
        // 故用平均等级 = 当前等级 + 总晋级次数 / 2 作为补偿基准
        double avgLevel = currentLevel + actualLevelUps / 2.0;
        // With current level 9 and 1 level-up, avgLevel is 9.5; it is scaled by the configured
        // level income after IDouble.percentageNumber.
        double levelMagnification = avgLevel * IDouble.percentageNumber(configManager.getLevelIncome());
        // One combined factor is applied to every cycle's money and experience.
        double totalMagnification = (1 + levelMagnification) * offlineRate * permMultiple;

        // 11. 计算总收益
        double totalMoney = 0.0;
        int totalExp = 0;

        // Each cycle draws fresh random amounts; experience is truncated to int per cycle, so
        // fractional experience is lost cycle by cycle.
        for (int i = 0; i < rewardCycles; i++) {
            double money = IRandom.randomNumber(configManager.getMinMoney(), configManager.getMaxMoney());
            int exp = IRandom.randomNumber(configManager.getMinExp(), configManager.getMaxExp());

            totalMoney += money * totalMagnification;
            totalExp += (int) (exp * totalMagnification);
        }

        // 12. 发放经济奖励
        if (plugin.getEconomy() != null && totalMoney > 0) {
            // Without an economy no money is paid, yet totalMoney is still added to the statistics
            // below.
            plugin.getEconomy().depositPlayer(player, totalMoney);
        }

        // 13. 发放经验
        if (totalExp > 0) {
            player.giveExp(totalExp);
        }

        // 14. 一次性更新等级数据
        if (actualLevelUps > 0) {
            // Applied in one call, not once per level.
            dataManager.addLevel(playerName, actualLevelUps);
        }

        // 15. 更新统计数据(使用限制后的离线分钟数)
        dataManager.addMinute(playerName, elapsedMinutes);
        // The recorded money is the computed total, whether or not it was deposited.
        dataManager.addMoney(playerName, totalMoney);
        dataManager.addExp(playerName, totalExp);

        // 16. 发送离线补偿信息
        String[] timeParts = ITime.getDay(elapsedMinutes).split(":");
        // The code expects ITime.getDay to give at least three colon-separated parts: day, hour
        // and minute.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("day", timeParts[0]);
        placeholders.put("hour", timeParts[1]);
        placeholders.put("minute", timeParts[2]);
        String formattedTime = plugin.getLanguageManager().getMessage(
                "format.time",
                placeholders
        );

        Map<String, String> msgPlaceholders = new HashMap<>();
        msgPlaceholders.put("time", formattedTime);
        msgPlaceholders.put("level", String.valueOf(actualLevelUps));
        msgPlaceholders.put("money", String.format("%.2f", totalMoney));
        msgPlaceholders.put("exp", String.valueOf(totalExp));
        // When no multiplier above 1.0 applies, this key is absent and any "{multiple}" text stays
        // literal.
        if (permMultiple > 1.0) {
            msgPlaceholders.put("multiple", String.format("%.1f", permMultiple));
        }
        // Shown as a whole percentage: a rate of 0.5 becomes "50".
        msgPlaceholders.put("rate", String.format("%.0f", offlineRate * 100));

        List<String> messages = plugin.getLanguageManager().getMessageList(
                "offline.reward-summary",
                msgPlaceholders
        );

        for (String msg : messages) {
            player.sendMessage(IString.color(msg));
        }

        // The extra line is sent only when permission multipliers actually raise the payout.
        if (permMultiple > 1.0) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage(
                    "offline.permission-multiple",
                    msgPlaceholders
            )));
        }
    }

    /**
     * @apiNote 获取玩家的权限倍率
     * <p>
     * 流程:
     * <ul>
     *     <li>获取玩家所有有效权限</li>
     *     <li>查找前缀匹配的权限节点</li>
     *     <li>提取倍数数值</li>
     *     <li>取最大倍数值返回</li>
     * </ul>
     *
     * @param player 玩家对象
     * @param prefix 权限前缀
     * @return 权限倍率(默认1.0)
     */
    private double getPermissionMultiple(Player player, String prefix) {
        // Starting at 1.0 means nodes below 1, such as "hub.multiple.0.5", never win and the
        // result stays 1.0.
        double maxMultiple = 1.0;

        for (PermissionAttachmentInfo permInfo : player.getEffectivePermissions()) {
            if (!permInfo.getValue()) continue;

            String permission = permInfo.getPermission();
            // Unlike LevelCap, this prefix match is case-sensitive.
            if (permission.startsWith(prefix)) {
                try {
                    String multipleStr = permission.substring(prefix.length());
                    // Accepts forms like "1.5"; a suffix such as "2x" throws, is reported by a
                    // warning and is skipped.
                    double multiple = Double.parseDouble(multipleStr);
                    if (multiple > maxMultiple) {
                        maxMultiple = multiple;
                    }
                } catch (NumberFormatException e) {
                    // 无效格式,打印警告并忽略
                    plugin.sendWarning("玩家 " + player.getName() + " 拥有无效的倍率权限: " + permission);
                }
            }
        }

        return maxMultiple;
    }

    /**
     * @apiNote 监听玩家移动事件
     * <p>
     * 流程:
     * <ul>
     *     <li>调用 handlePlayerActivity() 处理活动</li>
     * </ul>
     *
     * @param evt 玩家移动事件对象
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent evt) {
        // Every move event, however small, triggers a save through handlePlayerActivity.
        handlePlayerActivity(evt.getPlayer());
    }

    /**
     * @apiNote 监听玩家交互事件
     * <p>
     * 流程:
     * <ul>
     *     <li>调用 handlePlayerActivity() 处理活动</li>
     * </ul>
     *
     * @param evt 玩家交互事件对象
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent evt) {
        handlePlayerActivity(evt.getPlayer());
    }

    /**
     * @apiNote 监听玩家丢弃物品事件
     * <p>
     * 流程:
     * <ul>
     *     <li>调用 handlePlayerActivity() 处理活动</li>
     * </ul>
     *
     * @param evt 玩家丢弃物品事件对象
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent evt) {
        handlePlayerActivity(evt.getPlayer());
    }

    /**
     * @apiNote 监听玩家发送命令事件
     * <p>
     * 流程:
     * <ul>
     *     <li>调用 handlePlayerActivity() 处理活动</li>
     * </ul>
     *
     * @param evt 玩家命令事件对象
     */
    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent evt) {
        handlePlayerActivity(evt.getPlayer());
    }

    /**
     * @apiNote 监听玩家退出事件
     * <p>
     * 流程:
     * <ul>
     *     <li>保存玩家数据</li>
     *     <li>记录退出时间(仅在持有 hub.offline 权限且功能启用时)</li>
     * </ul>
     *
     * @param evt 玩家退出事件对象
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent evt) {
        Player player = evt.getPlayer();

        // 1. 保存数据
        handlePlayerActivity(player);

        // 2. 记录退出时间(仅在功能启用且持有离线权限时)
        ConfigManager configManager = plugin.getConfigManager();
        // Both conditions are checked again at join, so a stamp written here pays only if they
        // still hold then.
        if (configManager.isOfflineEnabled() && player.hasPermission("hub.offline")) {
            plugin.getDataManager().setLogoutTime(player.getName(), System.currentTimeMillis());
        }
    }

    /**
     * @apiNote 处理玩家活动事件
     * <p>
     * 流程:
     * <ul>
     *     <li>TimeTask 存在时调用 TimeTask.savePlayerData() 保存玩家数据</li>
     * </ul>
     *
     * @param player 活动玩家
     */
    private void handlePlayerActivity(Player player) {
        TimeTask timeTask = plugin.getTimeTask();
        // With no TimeTask, activity and quit events save nothing.
        if (timeTask != null) {
            timeTask.savePlayerData(player);
        }
    }
}
