/*
 * Computes a per-player level cap from permission nodes: among nodes shaped as prefix plus digits,
 * the largest number wins if it exceeds the base. The Permissible overload collects the granted
 * nodes and delegates to the Iterable overload, so the parsing lives in one place. The prefix
 * match ignores case, and the class holds no state.
 */
package com.caldato.hangupbonus.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * @apiNote 单人等级上限解析,基于权限节点。
 * <p>
 * 设计:
 *  - 传入一个基础值,作为等级上限;
 *  - 拥有「{prefix}{N}」节点的玩家,单独被提升到 N 级;
 *  - 多个节点同时存在时,取数值最大者;
 *  - 未持有任何节点的玩家一律使用基础值。
 * <p>
 * 该类为无状态工具,不持有任何字段。
 */
public final class LevelCap {

    private LevelCap() {
    }

    /**
     * @apiNote 从权限节点集合中解析等级上限。
     * <p>
     * 行为：
     * <ul>
     *   <li>prefix 为空或节点集合为 null 时,直接返回 base;</li>
     *   <li>遍历所有节点,形如 "{prefix}{N}"（N 为 1~9 位数字）的节点参与竞争;</li>
     *   <li>取解析出的整数最大值;若最大值大于 base,返回该值,否则返回 base。</li>
     * </ul>
     *
     * @param base  基础上限
     * @param nodes 生效权限节点集合
     * @param prefix 阶梯权限前缀
     * @return 该玩家生效的等级上限
     */
    public static int maxLevel(int base, Iterable<String> nodes, String prefix) {
        // With no prefix or no nodes, nothing can raise the cap.
        if (prefix == null || prefix.isEmpty() || nodes == null) {
            return base;
        }
        int cap = base;
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        for (String node : nodes) {
            // The node must be longer than the prefix so that at least one character is left for
            // the number.
            if (node == null || node.length() <= lowerPrefix.length()) {
                continue;
            }
            String lower = node.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(lowerPrefix)) {
                continue;
            }
            String tail = node.substring(lowerPrefix.length());
            // At most 9 digits keeps the value at or below 999,999,999, under Integer.MAX_VALUE,
            // so parseInt cannot overflow; "-5" is rejected because '-' is not a digit.
            if (tail.length() > 9 || !tail.chars().allMatch(Character::isDigit)) {
                continue; // 拒绝非数字或长度异常的后缀
            }
            int value = Integer.parseInt(tail);
            // Example: base 50 with nodes "rank.80", "RANK.120" and "rank.x" under prefix "rank."
            // gives 120; a node below 50 never lowers the cap.
            if (value > cap) {
                cap = value;
            }
        }
        return cap;
    }

    /**
     * @apiNote 便捷重载,接收 Bukkit 内置接口,内部展开 getEffectivePermissions 后委托给上面的纯函数。
     *
     * @param player 持有权限的实体
     * @param base 基础上限
     * @param prefix 阶梯权限前缀
     * @return 生效的等级上限
     */
    public static int maxLevel(Permissible player, int base, String prefix) {
        // The prefix is checked before reading permissions, so an empty prefix costs no permission
        // scan.
        if (prefix == null || prefix.isEmpty()) {
            return base;
        }
        List<String> nodes = new ArrayList<>();
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Only nodes granted as true are collected; negated nodes cannot raise the cap.
            if (info.getValue()) {
                nodes.add(info.getPermission());
            }
        }
        return maxLevel(base, nodes, prefix);
    }
}
