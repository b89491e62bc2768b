/*
 * Fills caller-owned manifest and spine collections as a pull parser reports the start tags of an
 * EPUB's OPF file.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Collects the OPF manifest, item id to href resolved against the OPF's folder, and the spine's
 * idrefs in reading order.
 */
public final class OpfHandler extends XmlHandlerBase {
    public final String folder;
    public final LinkedHashMap<String, String> manifest;
    public final ArrayList<String> spine;

    public OpfHandler(String opfPath, LinkedHashMap<String, String> manifest, ArrayList<String> spine) {
        // "OEBPS/content.opf" gives "OEBPS/"; an OPF at the zip root gives "".
        this.folder = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
        this.manifest = manifest;
        this.spine = spine;
    }

    @Override
    public final void handleTag(XmlPullParser parser) {
        String name = parser.getName();
        if ("item".equals(name)) {
            String id = parser.getAttributeValue(null, "id");
            String href = parser.getAttributeValue(null, "href");
            // An item lacking id or href is skipped; a repeated id replaces the earlier href but
            // keeps its first position. With folder OEBPS/, the href text/ch1.xhtml becomes
            // OEBPS/text/ch1.xhtml by plain concatenation.
            if (id != null && href != null) this.manifest.put(id, this.folder + href);
        } else if ("itemref".equals(name)) {
            String idRef = parser.getAttributeValue(null, "idref");
            // The spine follows document order; a repeated idref is kept, and idrefs are not
            // checked against the manifest here.
            if (idRef != null) this.spine.add(idRef);
        }
    }
}
