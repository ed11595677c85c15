/*
 * Callback that receives names and values as separate string events.
 */
package xmlconfig;

public interface StringSink {
    void onName(String name);
    void onValue(String value);
}
