/*
 * Does the slow work for one page off the UI thread and posts the result for display. A non-null
 * renderer selects the PDF path and a null one the EPUB path, so exactly one of bitmap and text
 * ends up non-null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.text.Html;
import android.text.Spanned;

import dev.fenvirix.fenvirix.BookReaderActivity;

/**
 * Renders one page on the reader's executor: a PDF page to a bitmap of the given width, height in
 * proportion, or an EPUB chapter's XHTML to styled text. PageRenderTask then shows it.
 */
public final class PageLoadTask implements Runnable {
    public final PdfRenderer renderer;
    public final int pageIndex;
    public final BookReaderActivity activity;
    public final int width;

    public PageLoadTask(PdfRenderer renderer, int pageIndex, BookReaderActivity activity, int width) {
        this.renderer = renderer;
        this.pageIndex = pageIndex;
        this.activity = activity;
        this.width = width;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        Spanned text = null;
        if (this.renderer != null) {
            PdfRenderer.Page page = this.renderer.openPage(this.pageIndex);
            try {
                // The long product keeps width times page height from overflowing int; width 1080
                // on a 612x792 page gives 1080*792/612 = 1397, rounded down.
                int height = (int) ((long) this.width * page.getHeight() / page.getWidth());
                bitmap = Bitmap.createBitmap(this.width, height, Bitmap.Config.ARGB_8888);
                // PDF pages are drawn on transparency, so the paper is painted white first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally {
                // The page is closed even when rendering throws, since PdfRenderer keeps only one
                // page open at a time.
                page.close();
            }
        } else {
            // Here pageIndex selects a spine chapter, whose entry is read from the open zip.
            String xhtml = BookReaderActivity.readEntry(this.activity.zipFile, (String) this.activity.chapters.get(this.pageIndex));
            text = Html.fromHtml(xhtml, Html.FROM_HTML_MODE_LEGACY);
        }
        this.activity.runOnUiThread(new PageRenderTask(this.activity, bitmap, this.pageIndex, this.renderer, text));
    }
}
