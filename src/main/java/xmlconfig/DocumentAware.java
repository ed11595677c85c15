/*
 * Implemented by objects that accept a ConfigDocument through setDocument.
 */
package xmlconfig;

import document.ConfigDocument;

public interface DocumentAware {
    void setDocument(ConfigDocument document);
}
