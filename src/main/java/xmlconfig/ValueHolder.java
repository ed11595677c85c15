/*
 * Exposes a single string value through getValue.
 */
package xmlconfig;

public interface ValueHolder {
    String getValue();
}
