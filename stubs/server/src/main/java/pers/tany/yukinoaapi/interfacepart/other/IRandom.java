/*
 * Replacement of the helper API's IRandom (not served by a registry): a random whole number from
 * min to max, both included.
 */
package pers.tany.yukinoaapi.interfacepart.other;

import java.util.concurrent.ThreadLocalRandom;

public final class IRandom {
    private IRandom() {
    }

    public static int randomNumber(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
