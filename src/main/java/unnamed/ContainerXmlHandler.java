/*
 * Fills a ContainerHolder as a pull parser reports the start tags of an EPUB's container.xml.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

/** Takes the full-path of the first rootfile tag in META-INF/container.xml. */
public final class ContainerXmlHandler extends XmlHandlerBase {
    public final ContainerHolder holder;

    public ContainerXmlHandler(ContainerHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void handleTag(XmlPullParser parser) {
        // The null check keeps the first path found; a rootfile without full-path leaves the field
        // null, so a later rootfile can still fill it.
        if (this.holder.rootPath == null && "rootfile".equals(parser.getName())) {
            this.holder.rootPath = parser.getAttributeValue(null, "full-path");
        }
    }
}
