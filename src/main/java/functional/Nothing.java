/*
 * Marker type with one shared INSTANCE, subclassed by Holder to carry values.
 */
package functional;

public class Nothing {
    public static final Nothing INSTANCE = new Nothing();
}
