/*
 * Supplies a one-element list and a HashMap capacity sized for an expected entry count.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class CollectionUtils {
    /** An immutable list of exactly one element. */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * A HashMap capacity that holds expectedSize entries under the default 0.75 load factor
     * without rehashing.
     */
    public static int mapCapacity(int expectedSize) {
        // Below 3 entries one extra slot is enough: 2 gives 3.
        if (expectedSize < 3) return expectedSize + 1;
        // For 12 entries, 12 / 0.75 + 1 gives 17; sizes of 2^30 and above get Integer.MAX_VALUE.
        if (expectedSize < (1 << 30)) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
}
