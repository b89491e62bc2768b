/*
 * Empty abstract base implementing XmlTagHandler, adding no members of its own.
 */
package unnamed;

public abstract class XmlHandlerBase implements XmlTagHandler {}
