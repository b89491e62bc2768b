/*
 * Compares two references with equals, treating null as equal only to null.
 */
package unnamed;

public final class Checks {
    /** Null-safe equality: two nulls are equal, a null and a value are not. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
