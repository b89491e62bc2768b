/*
 * Declares the callback for each start tag that the XML handlers implement.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public interface XmlTagHandler {
    /** Called for each start tag, with the parser positioned on it. */
    void handleTag(XmlPullParser parser) throws Exception;
}
