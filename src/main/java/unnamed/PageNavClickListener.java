/*
 * Click handler for the reader's navigation buttons, chosen by the action code given at
 * construction: 0 finishes the activity, 1 shows the page before activity.pageIndex, and any other
 * code shows the page after it.
 */
package unnamed;

import android.view.View;

import dev.fenvirix.fenvirix.BookReaderActivity;

public final class PageNavClickListener implements View.OnClickListener {
    public final int action;
    public final BookReaderActivity activity;

    public PageNavClickListener(BookReaderActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                // Range checks are left to showPage; this only adds or subtracts one.
                this.activity.showPage(this.activity.pageIndex - 1);
                return;
            default:
                this.activity.showPage(this.activity.pageIndex + 1);
                return;
        }
    }
}
