/*
 * Holds an empty-string constant and delegates emptiness checks to StringUtils.
 */
package functional;

import strings.StringUtils;

public class Strings {
    public static String EMPTY = "";

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }
}
