/*
 * Opens a book file off the UI thread and records its page count, then passes the page to show
 * back to the UI thread. PDF files get a renderer with one page per PDF page; other files are read
 * as zips whose spine chapters are the pages. If opening fails, an error label is posted instead
 * of the page and nothing is shown.
 */
package unnamed;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.util.Locale;
import java.util.zip.ZipFile;

import dev.fenvirix.fenvirix.BookReaderActivity;

/**
 * Opens the book on the reader's executor: a PDF through PdfRenderer, anything else as an EPUB
 * zip. Then shows the saved page, or the first, on the UI thread. action selects the body; the
 * layout is the only one.
 */
public final class LayoutTask implements Runnable {
    public final BookReaderActivity activity;
    public final Bundle savedInstanceState;
    public final int action;

    public LayoutTask(BookReaderActivity activity, Bundle savedInstanceState, int action) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
        this.action = action;
    }

    @Override
    public final void run() {
        final BookReaderActivity reader = this.activity;
        try {
            // Locale.ROOT keeps the lowercasing independent of the device language, so BOOK.PDF is
            // also taken as a PDF.
            if (reader.file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                reader.renderer = new PdfRenderer(ParcelFileDescriptor.open(reader.file, ParcelFileDescriptor.MODE_READ_ONLY));
                reader.pageCount = reader.renderer.getPageCount();
            } else {
                reader.zipFile = new ZipFile(reader.file);
                reader.chapters = BookReaderActivity.readSpineHrefs(reader.zipFile);
                // An EPUB's page count is its number of spine chapters, so each chapter is one
                // page.
                reader.pageCount = reader.chapters.size();
            }
        } catch (final Exception failure) {
            // The label shows why the book could not be opened instead of the layout placeholder.
            reader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reader.label.setText("无法打开此书：" + failure.getMessage());
                }
            });
            return;
        }
        // The Bundle is null on a fresh start, giving page 0; a restored reader resumes at its
        // saved page.
        final int page = this.savedInstanceState == null ? 0 : this.savedInstanceState.getInt(BookReaderActivity.EXTRA_PAGE, 0);
        // The book fields are written before this post, so showPage on the UI thread finds the
        // renderer or the chapters already set.
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skip when the reader is gone: onDestroy shut the executor down, and showPage
                // would be rejected on the UI thread.
                if (reader.isDestroyed() || reader.isFinishing()) return;
                reader.showPage(page);
            }
        });
    }
}
