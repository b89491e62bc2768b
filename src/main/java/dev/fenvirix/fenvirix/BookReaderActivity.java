/*
 * Opens a book copy that must sit inside the app's cache directory and builds the reader screen in
 * code: a title bar, a scroll area and a page navigation bar. Layout, page rendering and cache
 * cleanup all go to one single-thread executor, so they run one at a time in the order they were
 * queued. Navigation buttons are disabled before each background job. The static helpers read an
 * EPUB container: container.xml names the package document, whose manifest and spine give the
 * chapter paths in reading order.
 */
package dev.fenvirix.fenvirix;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.util.Xml;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

import unnamed.CacheCleanupTask;
import unnamed.CharsetConstants;
import unnamed.ContainerHolder;
import unnamed.ContainerXmlHandler;
import unnamed.EmptyLists;
import unnamed.LayoutTask;
import unnamed.OpfHandler;
import unnamed.PageLoadTask;
import unnamed.PageNavClickListener;
import unnamed.XmlTagHandler;

/**
 * 阅读页：只打开应用缓存目录内的书籍副本，排版与页面渲染都在后台线程进行。
 */
public final class BookReaderActivity extends Activity {

    /**
     * Intent extra keys; EXTRA_PAGE also keys the page index saved in the instance state bundle.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_PAGE = "page";

    public static final int START_PAGE = 0;

    public File file;

    public ScrollView scrollView;
    public TextView label;
    public Button previous;
    public Button next;

    public PdfRenderer renderer;
    public ZipFile zipFile;
    public int pageIndex;
    public int pageCount;

    /**
     * Single thread, so a cleanup queued in onDestroy runs after any layout or page job already
     * waiting.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Starts as the shared EmptyLists.EMPTY value rather than null.
     */
    public List chapters = EmptyLists.EMPTY;

    /**
     * Bounds in pixels for the render width that showPage passes to PageLoadTask.
     */
    private static final int MIN_RENDER_WIDTH = 320;
    private static final int MAX_RENDER_WIDTH = 1600;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra(EXTRA_PATH);
        // A missing extra becomes an empty path, which fails isFile below and ends the activity.
        file = new File(filePath != null ? filePath : "");

        // 只接受位于缓存目录之内的文件。
        if (!file.isFile()
                || !canonicalPath(file).startsWith(canonicalPath(getCacheDir()) + "/")) {
            // Reached when the path is not a regular file or its canonical form lies outside the
            // cache directory; the appended "/" stops a sibling such as ".../cache2" from passing
            // the prefix test.
            finish();
            return;
        }

        buildLayout(getIntent().getStringExtra(EXTRA_TITLE));
        // Layout runs off the main thread; the saved state bundle passed here is null on a first
        // start.
        executor.execute(new LayoutTask(this, savedInstanceState, 0));
    }

    private void buildLayout(String title) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);

        // 顶部标题栏：返回 + 书名。
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bar);

        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new PageNavClickListener(this, 0));
        bar.addView(back);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(17);
        titleView.setMaxLines(2);
        bar.addView(titleView);

        // 中部：占满剩余高度的可滚动内容区。
        scrollView = new ScrollView(this);
        // Height 0 with weight 1 gives the scroll view all the height the two bars leave free.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 底部翻页控件：上一页 / 页码 / 下一页。
        LinearLayout navBar = new LinearLayout(this);
        navBar.setGravity(Gravity.CENTER);
        root.addView(navBar);

        previous = new Button(this);
        previous.setText("上一页");
        previous.setOnClickListener(new PageNavClickListener(this, 1));
        next = new Button(this);
        next.setText("下一页");
        next.setOnClickListener(new PageNavClickListener(this, 2));
        label = new TextView(this);

        navBar.addView(previous);
        navBar.addView(label);
        navBar.addView(next);

        // Both buttons start disabled while the layout job is pending.
        previous.setEnabled(false);
        next.setEnabled(false);
        label.setText("正在排版…");
    }

    /**
     * 翻到第 {@code newPageIndex} 页：先禁用翻页按钮，再交给后台线程按屏幕宽度渲染该页。
     */
    public final void showPage(final int newPageIndex) {
        pageIndex = newPageIndex;
        // Disabled before queuing so no further navigation can be tapped while this page loads.
        previous.setEnabled(false);
        next.setEnabled(false);
        // Clamped screen width, e.g. 1080 px stays 1080, 2560 becomes 1600, 240 becomes 320.
        int w = Math.max(MIN_RENDER_WIDTH,
                Math.min(MAX_RENDER_WIDTH, getResources().getDisplayMetrics().widthPixels));
        executor.execute(new PageLoadTask(renderer, newPageIndex, this, w));
    }

    /**
     * IOException is rethrown unchanged through sneakyThrow, so callers need no throws clause.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.75 gives 27 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Looks up each spine idref in the manifest in order, drops idrefs the manifest lacks and
     * keeps duplicates.
     */
    public static ArrayList<String> readSpineHrefs(ZipFile zip) {
        ContainerHolder container = new ContainerHolder();
        parseXml(readEntry(zip, "META-INF/container.xml"), new ContainerXmlHandler(container));
        String opfPath = container.rootPath;
        // Null when container.xml named no package document.
        if (opfPath == null) {
            throw new IllegalArgumentException("Required value was null.");
        }

        LinkedHashMap<String, String> manifest = new LinkedHashMap<>();
        ArrayList<String> spine = new ArrayList<>();
        parseXml(readEntry(zip, opfPath), new OpfHandler(opfPath, manifest, spine));

        ArrayList<String> hrefs = new ArrayList<>();
        for (String idRef : spine) {
            String href = manifest.get(idRef);
            if (href != null) {
                hrefs.add(href);
            }
        }
        return hrefs;
    }

    /**
     * Reads a whole entry as UTF-8 text; a missing entry or an out-of-range size throws
     * IllegalArgumentException.
     */
    public static String readEntry(ZipFile zip, String path) {
        try {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // getSize is -1 when the size is unknown, so such entries are rejected with empty
            // ones; a 5 MiB entry also fails.
            long size = entry.getSize();
            // 只接受 1 字节到 4 MiB 的条目。
            if (size < 1L || size > 4L * 1024 * 1024) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Closed through the reader by try-with-resources.
            InputStream input = zip.getInputStream(entry);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, CharsetConstants.UTF_8), 8192)) {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                return writer.toString();
            }
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Only START_TAG events reach the handler; any parser or handler exception is rethrown
     * unchanged.
     */
    public static void parseXml(String xml, XmlTagHandler handler) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    handler.handleTag(parser);
                }
                type = parser.next();
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_PAGE, pageIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Cache cleanup is requested only on a real finish, not on recreation for a configuration
        // change.
        boolean deleteCache = !isChangingConfigurations();
        executor.execute(new CacheCleanupTask(this, deleteCache));
        // shutdown lets the cleanup just queued still run but does not wait for it.
        executor.shutdown();
        super.onDestroy();
    }

    /** 原样抛出受检异常，不做包装。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write "throw sneakyThrow(ex)"; it
        // never returns.
        throw (T) thrown;
    }
}
