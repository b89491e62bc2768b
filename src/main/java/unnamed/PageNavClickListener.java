package unnamed;

import android.view.View;

import dev.fenvirix.fenvirix.BookReaderActivity;

/**
 * One listener class serves three buttons: action 0 closes the reader, 1 shows the previous page,
 * and any other value shows the next.
 */
public final class PageNavClickListener implements View.OnClickListener {
    public final int action;
    public final BookReaderActivity activity;

    public PageNavClickListener(BookReaderActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        BookReaderActivity bookReaderActivity = this.activity;
        switch (i) {
            case 0: {
                int startPage = BookReaderActivity.START_PAGE;
                bookReaderActivity.finish();
                return;
            }
            case 1:
                // Page bounds are not checked here.
                bookReaderActivity.showPage(bookReaderActivity.pageIndex - 1);
                return;
            default:
                bookReaderActivity.showPage(bookReaderActivity.pageIndex + 1);
                return;
        }
    }
}
