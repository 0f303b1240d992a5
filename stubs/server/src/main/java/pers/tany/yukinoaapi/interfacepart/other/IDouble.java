/*
 * Replacement of the helper API's IDouble (not served by a registry): "7%" as the number 0.07.
 */
package pers.tany.yukinoaapi.interfacepart.other;

public final class IDouble {
    private IDouble() {
    }

    public static double percentageNumber(String percentage) {
        return Double.parseDouble(percentage.trim().replace("%", "")) / 100.0;
    }
}
