/*
 * Takes a name and a StringSink to use as its callback.
 */
package xmlconfig;

public interface NodeListener {
    void setName(String name);
    void setCallback(StringSink callback);
}
