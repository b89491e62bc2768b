/*
 * Closes a resource at the end of a use block, keeping any earlier failure as the one that
 * propagates.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {
    /**
     * Closes the resource after a failure: an error from close is added to the given one as
     * suppressed, so it never hides it. With no failure it closes plainly.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        // A null resource is skipped, so a block that never opened one can still call this.
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
