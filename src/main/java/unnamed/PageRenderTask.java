/*
 * Runnable that puts one rendered page into a BookReaderActivity. It replaces the scroll view's
 * content with the given bitmap or, when the bitmap is null, with the page text, then updates the
 * page label and the previous and next buttons. It does nothing once the activity is destroyed or
 * finishing, so it can run after the screen is gone. A null renderer selects different button
 * captions from a non-null one.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import dev.fenvirix.fenvirix.BookReaderActivity;

public final class PageRenderTask implements Runnable {
    public final BookReaderActivity activity;
    public final Bitmap bitmap;
    public final int pageIndex;
    public final PdfRenderer renderer;
    public final Spanned text;

    public PageRenderTask(BookReaderActivity activity, Bitmap bitmap, int pageIndex, PdfRenderer renderer, Spanned text) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.pageIndex = pageIndex;
        this.renderer = renderer;
        this.text = text;
    }

    @Override
    public final void run() {
        // Views of a destroyed or finishing activity are not touched, so the task stops here.
        if (this.activity.isDestroyed() || this.activity.isFinishing()) {
            return;
        }
        ScrollView body = this.activity.scrollView;
        if (body == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        // The old page content is removed first, so only the new view remains.
        body.removeAllViews();
        if (this.bitmap == null) {
            TextView textView = new TextView(this.activity);
            // Padding is 16 dp horizontally and 12 dp vertically, converted to pixels.
            textView.setPadding(this.activity.dpToPx(16), this.activity.dpToPx(12), this.activity.dpToPx(16), this.activity.dpToPx(12));
            textView.setTextSize(18.0f);
            textView.setTextIsSelectable(true);
            // Trim leading and trailing whitespace, including Unicode space characters.
            String raw = String.valueOf(this.text);
            int length = raw.length() - 1;
            boolean startFound = false;
            int i = 0;
            // i moves past leading blanks until a non-blank is found, then length moves back past
            // trailing blanks. For example, "  ab " ends with i 2 and length 3, so subSequence(2,
            // 4) gives "ab". An all-blank string ends with i past length and gives an empty
            // result.
            while (i <= length) {
                char ch = raw.charAt(!startFound ? i : length);
                boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                if (startFound) {
                    if (!blank) {
                        break;
                    } else {
                        length--;
                    }
                } else if (blank) {
                    i++;
                } else {
                    startFound = true;
                }
            }
            String trimmed = raw.subSequence(i, length + 1).toString();
            // An empty result shows a fixed fallback string instead of a blank page.
            textView.setText(trimmed.length() == 0 ? "\u672c\u7ae0\u6ca1\u6709\u53ef\u663e\u793a\u7684\u6587\u5b57" : trimmed);
            body.addView(textView);
        } else {
            ImageView imageView = new ImageView(this.activity);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(this.bitmap);
            body.addView(imageView);
        }
        // Each new page starts scrolled to the top.
        body.scrollTo(0, 0);
        TextView label = this.activity.label;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("label");
            throw null;
        }
        // Shows a one-based page number: pageIndex 0 of 12 pages reads "  1 / 12  ".
        label.setText("  " + (this.pageIndex + 1) + " / " + this.activity.pageCount + "  ");
        TextView previous = this.activity.previous;
        if (previous == null) {
            Intrinsics.throwUninitializedPropertyAccessException("previous");
            throw null;
        }
        // The captions are fixed strings, one pair when there is no PdfRenderer and another when
        // there is one.
        previous.setText(this.renderer == null ? "\u4e0a\u4e00\u7ae0" : "\u4e0a\u4e00\u9875");
        TextView next = this.activity.next;
        if (next == null) {
            Intrinsics.throwUninitializedPropertyAccessException("next");
            throw null;
        }
        next.setText(this.renderer == null ? "\u4e0b\u4e00\u7ae0" : "\u4e0b\u4e00\u9875");
        // Previous is disabled on the first page and next on the last. With pageCount 12, index 11
        // disables next because 12 < 12 is false.
        previous.setEnabled(this.pageIndex > 0);
        next.setEnabled(this.pageIndex + 1 < this.activity.pageCount);
    }
}
