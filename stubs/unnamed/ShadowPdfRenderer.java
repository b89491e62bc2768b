// A stand-in for the host's native PDF renderer (PDFium), for tests: Robolectric cannot run the
// platform's PdfRenderer. It counts the page objects of the given PDF, takes each page's size from
// its MediaBox, and paints every page one plain light grey.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    public static final int PAPER = 0xFFD3D3D3;
    private static final Pattern OBJECT = Pattern.compile("(?s)\\bobj\\b(.*?)\\bendobj\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final List<int[]> sizes = new ArrayList<>();
    public boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf;
        // Like the platform's renderer, this takes ownership of the descriptor and closes it.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        for (Matcher obj = OBJECT.matcher(pdf); obj.find(); ) {
            if (!PAGE.matcher(obj.group(1)).find()) continue;
            Matcher box = MEDIA_BOX.matcher(obj.group(1));
            sizes.add(box.find()
                    ? new int[] {(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                                 (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))}
                    : new int[] {612, 792}); // US Letter, the usual default
        }
    }

    /**
     * This still answers after close, unlike the platform's renderer, which throws
     * IllegalStateException once closed.
     */
    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (closed) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        // Open pages are not tracked, so opening another page before closing one passes, where the
        // platform throws IllegalStateException.
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.width = sizes.get(index)[0];
        shadow.height = sizes.get(index)[1];
        return page;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int width;
        int height;

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            // Clip, transform and render mode are ignored and any bitmap config works, while the
            // platform requires ARGB_8888 and applies the transform.
            destination.eraseColor(PAPER);
        }

        @Implementation
        protected void close() {}
    }
}
