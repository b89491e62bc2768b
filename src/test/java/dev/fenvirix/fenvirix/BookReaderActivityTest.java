/*
 * Drives BookReaderActivity under Robolectric with EPUB and PDF files written into the app's cache
 * directory. It checks chapter and page navigation, button labels and enabled states, path checks,
 * what happens to the cached file on recreation and on final destroy, and how failures are shown.
 * The activity lays out and renders on a single-thread executor and posts results to the main
 * looper, so every open or tap is followed by settle, which alternately drains the executor and
 * idles the paused looper. Book bytes are built in memory: epub assembles a container.xml, an OPF
 * with a fixed three-item manifest and a caller-chosen spine, and three one-paragraph chapters,
 * all packed by zip.
 */
package dev.fenvirix.fenvirix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.ShadowPdfRenderer;

/**
 * The Robolectric runner supplies the Android framework, including the main looper that settle
 * idles by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BookReaderActivityTest {

    /**
     * container.xml pointing at OEBPS/content.opf; manifest hrefs are relative to that folder,
     * which is why readSpineHrefs returns paths under OEBPS/.
     */
    private static final String CONTAINER = "<?xml version=\"1.0\"?>"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\""
            + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>";

    /** Two pages of different sizes: 400 x 600 pt, then 600 x 300 pt. */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 400 600] >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 600 300] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    @Test
    public void epubShowsSpineChaptersInOrderAndBackFinishes() throws Exception {
        // The spine order is b, c, a, so reading goes Bravo, Charlie, Alpha whatever the manifest
        // order; the label counts from 1 and is padded with two spaces on each side.
        BookReaderActivity a = open(book("book.epub", epub("b", "c", "a"))).get();
        assertPage(a, "Bravo", "  1 / 3  ", false, true);
        assertEquals("上一章", a.previous.getText().toString());
        assertEquals("下一章", a.next.getText().toString());

        tap(a, a.next);
        assertPage(a, "Charlie", "  2 / 3  ", true, true);
        tap(a, a.next);
        // At the last chapter next turns off, and stepping back turns it on again.
        assertPage(a, "Alpha", "  3 / 3  ", true, false);
        tap(a, a.previous);
        assertPage(a, "Charlie", "  2 / 3  ", true, true);

        // The top bar is the first child of the scroll view's parent, and its first child is the
        // back control; clicking it must finish the activity.
        ViewGroup topBar = (ViewGroup) ((ViewGroup) a.scrollView.getParent()).getChildAt(0);
        topBar.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * The mdpi qualifier makes 1 dp one pixel, so the screen is 2000 px wide, as the first
     * assertion confirms.
     */
    @Test
    @Config(qualifiers = "w2000dp-h1000dp-mdpi")
    public void pdfPagesAreClampedScreenWidthPictures() throws Exception {
        BookReaderActivity a = open(book("book.pdf", PDF.getBytes(ISO_8859_1))).get();
        assertEquals(2000, a.getResources().getDisplayMetrics().widthPixels);
        // Both pages come out 1600 px wide, narrower than the 2000 px screen, with the height kept
        // to each page's ratio: 600 × 1600 / 400 = 2400 for the first page and 300 × 1600 / 600 =
        // 800 for the second.
        assertPicture(a, 1600, 2400);
        assertEquals("  1 / 2  ", a.label.getText().toString());
        // A PDF gets page wording on the buttons, where an EPUB gets chapter wording.
        assertEquals("上一页", a.previous.getText().toString());
        assertEquals("下一页", a.next.getText().toString());
        assertFalse(a.previous.isEnabled());

        tap(a, a.next);
        assertPicture(a, 1600, 800);
        assertEquals("  2 / 2  ", a.label.getText().toString());
        assertTrue(a.previous.isEnabled());
        assertFalse(a.next.isEnabled());
        // Going back renders page one again at its own size rather than keeping page two's
        // dimensions.
        tap(a, a.previous);
        assertPicture(a, 1600, 2400);
    }

    @Test
    public void pathOutsideCacheDirFinishesAtOnce() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        byte[] epub = epub("a");
        // Three ways out of the cache directory are tried: a file in its parent, the same file
        // reached through a .. segment, and a sibling directory whose path begins with the cache
        // path's text, which a plain string prefix test would accept.
        File above = write(new File(cache.getParentFile(), "above.epub"), epub);
        // A sibling whose name only starts with the cache directory's name.
        File sibling = write(new File(cache.getPath() + "-x", "sibling.epub"), epub);
        for (String path : new String[] {above.getPath(), cache + "/../above.epub", sibling.getPath()}) {
            // Each rejected path must finish the activity before any view is built, so scrollView
            // stays null.
            BookReaderActivity a = start(path).get();
            assertTrue(path, a.isFinishing());
            assertNull(path, a.scrollView);
        }
    }

    @Test
    public void recreationKeepsPageAndFileButFinalDestroyDeletesIt() throws Exception {
        File book = book("book.epub", epub("b", "c", "a"));
        ActivityController<BookReaderActivity> controller = open(book);
        BookReaderActivity first = controller.get();
        // The test moves to chapter two before recreating, so the new instance must bring that
        // page back.
        tap(first, first.next);

        // recreate destroys the first instance for a configuration change: its executor must stop
        // and its ZipFile must be closed, which ZipFile.size shows by throwing
        // IllegalStateException, while the cached book stays for the new instance.
        controller.recreate();
        assertTrue(first.executor.awaitTermination(5, SECONDS));
        assertTrue("a configuration change keeps the copy", book.isFile());
        assertThrows(IllegalStateException.class, first.zipFile::size);
        BookReaderActivity second = controller.get();
        assertNotSame(first, second);
        // The new instance reopens the book on its own executor, so it needs settling before its
        // page is checked.
        settle(second);
        assertPage(second, "Charlie", "  2 / 3  ", true, true);

        // Calling finish before destroy makes this the final teardown, which is the case that
        // deletes the file.
        second.finish();
        controller.pause().stop().destroy();
        assertTrue(second.executor.awaitTermination(5, SECONDS));
        assertFalse("destroying for good deletes the copy", book.exists());
        assertThrows(IllegalStateException.class, second.zipFile::size);
    }

    @Test
    public void destroyWhileLayoutIsPendingDoesNotCrash() throws Exception {
        File book = book("book.epub", epub("b", "c", "a"));
        // buildActivity without setup gives access to the instance and its executor before
        // onCreate queues the layout.
        ActivityController<BookReaderActivity> controller = Robolectric.buildActivity(BookReaderActivity.class,
                intent(book.getPath()));
        BookReaderActivity a = controller.get();
        CountDownLatch gate = new CountDownLatch(1);
        a.executor.execute(() -> awaitQuietly(gate)); // holds the layout back until after onDestroy
        // setup queues the layout behind the blocked task, and finish and destroy then run while
        // it still waits.
        controller.setup();
        a.finish();
        controller.pause().stop().destroy();
        // Released only after destroy, the layout runs against a torn-down activity and posts its
        // result to the looper.
        gate.countDown();
        assertTrue(a.executor.awaitTermination(5, SECONDS));
        shadowOf(Looper.getMainLooper()).idle(); // the layout's posted showPage must not throw
        // The copy is deleted even though the layout finished after onDestroy.
        assertFalse(book.exists());
    }

    @Test
    public void unopenableBookShowsTheFailureInTheLabel() throws Exception {
        // Bytes that are not a zip leave a failure message in the label instead of crashing.
        BookReaderActivity broken = open(book("broken.epub", "not a zip".getBytes(UTF_8))).get();
        assertTrue(broken.label.getText().toString().startsWith("无法打开此书："));

        // This is a valid zip whose container.xml names no rootfile. The text after the label's
        // prefix is the thrown exception's message, and navigation stays disabled.
        byte[] noRootfile = zip("META-INF/container.xml", "<container><rootfiles/></container>");
        BookReaderActivity noRoot = open(book("noroot.epub", noRootfile)).get();
        assertEquals("无法打开此书：Required value was null.", noRoot.label.getText().toString());
        assertFalse(noRoot.next.isEnabled());
    }

    @Test
    public void readEntryTakesOneByteToFourMiB() throws Exception {
        // 4 MiB is 4 × 1024 × 1024 = 4 194 304 bytes. An entry of exactly that length passes,
        // while one byte more, a zero-length entry and a name absent from the zip all throw.
        int fourMiB = 4 * 1024 * 1024;
        byte[] bytes = zip("one", "x", "empty", "", "max", "a".repeat(fourMiB), "over", "a".repeat(fourMiB + 1));
        try (ZipFile zip = new ZipFile(book("entries.zip", bytes))) {
            assertEquals("x", BookReaderActivity.readEntry(zip, "one"));
            assertEquals(fourMiB, BookReaderActivity.readEntry(zip, "max").length());
            for (String name : new String[] {"missing", "empty", "over"}) {
                assertThrows(name, IllegalArgumentException.class, () -> BookReaderActivity.readEntry(zip, name));
            }
        }
    }

    @Test
    public void spineDropsUnknownIdrefsAndKeepsDuplicates() throws Exception {
        // ghost has no manifest item and is dropped, and the second c is kept, so a spine may show
        // one chapter twice; hrefs come back joined to the OPF's folder.
        try (ZipFile zip = new ZipFile(book("spine.epub", epub("c", "ghost", "a", "c")))) {
            assertEquals(List.of("OEBPS/text/c.xhtml", "OEBPS/text/a.xhtml", "OEBPS/text/c.xhtml"),
                    BookReaderActivity.readSpineHrefs(zip));
        }
    }

    // ---- helpers ----

    private static Intent intent(String path) {
        // These are the two extras the activity reads; the path is checked against the cache
        // directory, as pathOutsideCacheDirFinishesAtOnce shows.
        return new Intent(RuntimeEnvironment.getApplication(), BookReaderActivity.class)
                .putExtra(BookReaderActivity.EXTRA_PATH, path)
                .putExtra(BookReaderActivity.EXTRA_TITLE, "Test book");
    }

    private static ActivityController<BookReaderActivity> start(String path) {
        // setup runs create, start and resume, leaving the background layout still queued.
        return Robolectric.buildActivity(BookReaderActivity.class, intent(path)).setup();
    }

    private static ActivityController<BookReaderActivity> open(File book) throws Exception {
        // open is start plus settle, so the first page is on screen when it returns.
        ActivityController<BookReaderActivity> controller = start(book.getPath());
        settle(controller.get());
        return controller;
    }

    /**
     * Layout and renders run on the single-thread executor and post to the paused main looper,
     * which may submit the next stage: drain both until the posted chain (at most two stages) ends.
     */
    private static void settle(BookReaderActivity a) throws Exception {
        // Each empty task can only complete after everything queued before it on the single
        // executor thread, and idle then runs what that work posted. Two rounds cover the two
        // stages and the third catches anything the last idle submitted; the 5 second timeout
        // turns a stuck executor into a failure instead of a hang.
        for (int i = 0; i < 3; i++) {
            a.executor.submit(() -> { }).get(5, SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void awaitQuietly(CountDownLatch gate) {
        // This runs on the activity's executor; an interrupt ends the wait early and sets the flag
        // again rather than throwing.
        try {
            gate.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void tap(BookReaderActivity a, View button) throws Exception {
        // performClick returns true only when a click listener is attached, so a button without
        // one fails here instead of silently doing nothing.
        assertTrue(button.performClick());
        settle(a);
    }

    private static void assertPage(BookReaderActivity a, String text, String label, boolean prev, boolean next) {
        // The chapter markup has a newline and indentation around the paragraph, so an exact match
        // means only the paragraph's words are shown.
        assertEquals(text, ((TextView) a.scrollView.getChildAt(0)).getText().toString());
        assertEquals(label, a.label.getText().toString());
        assertEquals(prev, a.previous.isEnabled());
        assertEquals(next, a.next.isEnabled());
    }

    private static void assertPicture(BookReaderActivity a, int width, int height) {
        // For a PDF the scroll view's first child is an ImageView, where an EPUB puts a TextView
        // there.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) a.scrollView.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // The centre pixel must carry the shadow renderer's paper colour, which shows that
        // rendering drew into this bitmap.
        assertEquals("the page was rendered", ShadowPdfRenderer.PAPER, bitmap.getPixel(width / 2, height / 2));
    }

    private static File book(String name, byte[] bytes) throws IOException {
        // Books go in the app cache directory, the only location the activity accepts.
        return write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), bytes);
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // mkdirs is needed for the sibling directory next to the cache, which may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** An EPUB whose OPF lists a, b, c in its manifest and the given idrefs as its spine. */
    private static byte[] epub(String... spine) throws IOException {
        StringBuilder opf = new StringBuilder("<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>");
        // The manifest always holds a, b and c, so any other spine idref is an unknown one.
        for (String id : new String[] {"a", "b", "c"}) {
            opf.append("<item id=\"").append(id).append("\" href=\"text/").append(id).append(".xhtml\"")
                    .append(" media-type=\"application/xhtml+xml\"/>");
        }
        opf.append("</manifest><spine>");
        for (String id : spine) opf.append("<itemref idref=\"").append(id).append("\"/>");
        opf.append("</spine></package>");
        // The OPF path matches CONTAINER's full-path, and chapter paths are the manifest hrefs
        // placed under OEBPS/.
        return zip("META-INF/container.xml", CONTAINER, "OEBPS/content.opf", opf.toString(),
                "OEBPS/text/a.xhtml", chapter("Alpha"), "OEBPS/text/b.xhtml", chapter("Bravo"),
                "OEBPS/text/c.xhtml", chapter("Charlie"));
    }

    private static String chapter(String text) {
        // The whitespace around the paragraph checks that text extraction trims it.
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>\n  <p>" + text + "</p>\n</body></html>";
    }

    /** A zip of entry name, content pairs. */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes are taken only
        // after the try block ends; without that, ZipFile would not open them.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Names and contents alternate, so an odd count fails with an index out of bounds on
            // the missing content. An empty string gives a zero-length entry.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
        return out.toByteArray();
    }
}
