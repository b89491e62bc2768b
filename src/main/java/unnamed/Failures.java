/*
 * Throws the standard exception for a broken state, a bad count or an out-of-range index, building
 * its message by concatenation.
 */
package unnamed;

public final class Failures {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void failWithCount(String prefix, int count, String suffix) {
        throw new IllegalArgumentException(prefix + count + suffix);
    }

    /**
     * The arguments ("Index ", 5, " out of bounds for size ", 3, "") give the message "Index 5 out
     * of bounds for size 3".
     */
    public static void failWithRange(String prefix, int index, String middle, int size, String suffix) {
        throw new IndexOutOfBoundsException(prefix + index + middle + size + suffix);
    }
}
