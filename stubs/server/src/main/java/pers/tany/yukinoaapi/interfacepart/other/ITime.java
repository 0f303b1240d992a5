/*
 * Replacement of the helper API's ITime (not served by a registry): a number of minutes as
 * "day:hour:minute".
 */
package pers.tany.yukinoaapi.interfacepart.other;

public final class ITime {
    private ITime() {
    }

    public static String getDay(int minutes) {
        return minutes / 1440 + ":" + minutes % 1440 / 60 + ":" + minutes % 60;
    }
}
