/*
 * Replacement of the helper API's IBungee (not served by a registry): sends a message in which
 * the first occurrence of one part is shown as other text that runs a command when clicked and
 * shows hover text, built with the served bungeecord-chat.
 */
package pers.tany.yukinoaapi.interfacepart.jsonText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.other.IString;

public final class IBungee {
    private IBungee() {
    }

    /**
     * @param color whether '&' codes in the texts are turned into colours
     */
    public static void sendPartShowCommandMessage(Player player, String message, String part, String show,
            String hover, String command, boolean color) {
        int at = message.indexOf(part);
        if (at < 0) {
            player.sendMessage(color ? IString.color(message) : message);
            return;
        }
        List<BaseComponent> components = new ArrayList<>(
                Arrays.asList(TextComponent.fromLegacyText(paint(message.substring(0, at), color))));
        TextComponent button = new TextComponent(TextComponent.fromLegacyText(paint(show, color)));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(paint(hover, color))));
        components.add(button);
        components.addAll(Arrays.asList(TextComponent.fromLegacyText(paint(message.substring(at + part.length()), color))));
        player.spigot().sendMessage(components.toArray(new BaseComponent[0]));
    }

    private static String paint(String text, boolean color) {
        return color ? IString.color(text) : text;
    }
}
