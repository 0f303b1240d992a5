/*
 * Replacement of the helper API's IString (not served by a registry): '&' colour and format codes
 * turned into Minecraft's '§' codes.
 */
package pers.tany.yukinoaapi.interfacepart.other;

public final class IString {
    private IString() {
    }

    public static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
