/*
 * Stores the document passed to setDocument in a protected field that subclasses read directly.
 */
package xmlconfig;

import document.ConfigDocument;

public abstract class DocumentHolder implements DocumentAware {
    @Override
    public void setDocument(ConfigDocument document) {
        this.document = document;
    }

    protected ConfigDocument document;


}
