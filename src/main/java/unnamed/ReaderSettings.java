/*
 * Mutable holder of reading options and book data for one activity context. keepScreenOn starts
 * false and showProgress starts true, while the book fields stay null until set.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class ReaderSettings {
    public boolean keepScreenOn = false;
    public boolean showProgress = true;
    public final Context context;
    public BookState bookState;
    public List chapters;
    public String title;

    public ReaderSettings(BaseActivity context) {
        this.context = context;
    }
}
