/*
 * Releases the reader's PDF renderer and EPUB zip, whichever is open, and optionally deletes the
 * book file.
 */
package unnamed;

import java.io.IOException;

import dev.fenvirix.fenvirix.BookReaderActivity;

/** Closes the open book and, when the reader is gone for good, deletes its cached copy. */
public final class CacheCleanupTask implements Runnable {
    public final BookReaderActivity activity;
    public final boolean deleteCache;

    public CacheCleanupTask(BookReaderActivity activity, boolean deleteCache) {
        this.activity = activity;
        this.deleteCache = deleteCache;
    }

    @Override
    public final void run() {
        BookReaderActivity reader = this.activity;
        // Only one of the two is set for a given book, and neither is set if opening failed, so
        // each is checked for null.
        if (reader.renderer != null) {
            reader.renderer.close();
        }
        if (reader.zipFile != null) {
            try {
                reader.zipFile.close();
            } catch (IOException ignored) {
            }
        }
        // Deletion comes after both closes, so the file is no longer held open when it is removed;
        // a failed zip close is ignored and deletion still runs.
        if (this.deleteCache) reader.file.delete();
    }
}
