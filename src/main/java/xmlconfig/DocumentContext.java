/*
 * Current document position: node, text value and depth; both setters may throw ConfigException.
 */
package xmlconfig;

public interface DocumentContext {
    void setNode(XmlElementRef node) throws ConfigException;
    void setText(ValueHolder text) throws ConfigException;
    XmlElementRef getNode();
    ValueHolder getText();
    int getDepth();
}
