/*
 * Maps a check mode to the ordinal it is stored as.
 */
package unnamed;

public final class ModeUtil {
    /** A check mode is stored as its ordinal: strict 0, log 1, quiet 2. */
    public static int ordinal(int mode) {
        return mode;
    }
}
