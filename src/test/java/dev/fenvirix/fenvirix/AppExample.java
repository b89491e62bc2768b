/*
 * Drives the two activities under Robolectric and prints what they produce to standard output.
 * With a book, it opens the reader and pages through by clicking next, printing each page;
 * otherwise it starts the main activity and either prints the download list or enqueues one
 * download and polls its status. On the reader path the main looper is idled by hand so tasks
 * posted from the reader's thread run.
 */
package dev.fenvirix.fenvirix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, and prints what it shows. The host's part only:
 * -Dbook=FILE reads a book page by page, -Durl=https://... downloads one, and with neither the
 * restored download list is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        String book = System.getProperty("book");
        String url = System.getProperty("url");
        // When both properties are set, the book takes priority.
        if (book != null) {
            read(new File(book));
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (url == null) {
            System.out.println("downloads: " + new JSONArray(MainActivity.downloads.values()).toString(2));
            return;
        }
        // The file name is the URL's last path segment, so .../a/b.epub gives b.epub.
        String id = main.enqueueDownload(url, url.substring(url.lastIndexOf('/') + 1), null, null);
        JSONObject item = MainActivity.downloads.get(id);
        // Polls every 100 ms, with no deadline, until the status reaches a terminal value.
        while (!item.optString("status").matches("complete|failed|cancelled")) {
            Thread.sleep(100);
        }
        System.out.println(item.toString(2));
    }

    private static void read(File book) throws Exception {
        // The reader gets a copy in the app's cache folder, replacing any earlier copy with that
        // name.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), book.getName());
        Files.copy(book.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReaderActivity.class)
                .putExtra(BookReaderActivity.EXTRA_PATH, copy.getPath())
                .putExtra(BookReaderActivity.EXTRA_TITLE, book.getName());
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class, intent).setup().get();
        // This starts as the layout placeholder, so the first wait lasts until layout replaces it.
        String shown = "正在排版…";
        while (true) {
            // The layout and each page render run on the reader's thread, then post to the UI thread.
            long end = System.currentTimeMillis() + 30_000;
            // Waits until the label changes or 30 seconds pass; idle() runs tasks posted to the
            // main thread in the meantime.
            while (reader.label.getText().toString().equals(shown) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shown = reader.label.getText().toString();
            // The page view is the scroll view's only child, if it has one.
            View page = reader.scrollView.getChildCount() == 0 ? null : reader.scrollView.getChildAt(0);
            // A picture page is printed as its intrinsic size, a text page as its text.
            System.out.println("[" + shown + "] " + (page instanceof ImageView
                    ? "picture " + ((ImageView) page).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) page).getDrawable().getIntrinsicHeight()
                    : page instanceof TextView ? ((TextView) page).getText() : "(nothing)"));
            // A disabled next button marks the last page.
            if (!reader.next.isEnabled()) return;
            reader.next.performClick();
        }
    }
}
