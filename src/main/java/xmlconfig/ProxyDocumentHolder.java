/*
 * Concrete DocumentHolder that adds nothing beyond the inherited document field and setter.
 */
package xmlconfig;

public class ProxyDocumentHolder extends DocumentHolder {

}
