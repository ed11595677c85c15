/*
 * Named XML element reference exposing a DOM attribute and an owner wrapper that can be
 * reassigned.
 */
package xmlconfig;

import org.w3c.dom.Attr;

public interface XmlElementRef {
    Attr getAttribute();
    void setOwner(NodeWrapper owner);
    NodeWrapper getOwner();
    String getName();
}
