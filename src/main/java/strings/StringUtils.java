package strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers. Where several names do the same, each is a name callers use.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean IsNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * True for null, "" and white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNullOrBlank(String s) {
        return isBlank(s);
    }

    public static boolean isNullOrWhiteSpace(String s) {
        return isBlank(s);
    }

    /**
     * Case-sensitive; two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean AreEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * pattern matches value when equal, where each "*" in pattern stands for any text.
     */
    public static boolean matches(String pattern, String value) {
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                regex.append(".*");
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.matches(regex.toString(), value);
    }

    public static String orDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String normalize(String s) {
        return trim(s);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static boolean contains(String s, String search) {
        return s != null && search != null && s.contains(search);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static int indexOf(String s, String search) {
        return s == null || search == null ? -1 : s.indexOf(search);
    }

    public static int indexOfIgnoreCase(String s, String search) {
        return s == null || search == null ? -1 : lowerCase(s).indexOf(lowerCase(search));
    }

    public static int indexOfAny(String s, char... chars) {
        return org.apache.commons.lang3.StringUtils.indexOfAny(s, chars);
    }

    public static String replace(String s, String search, String replacement) {
        return isEmpty(s) || isEmpty(search) || replacement == null ? s : s.replace(search, replacement);
    }

    public static String replaceChars(String s, char search, char replacement) {
        return s == null ? null : s.replace(search, replacement);
    }

    /**
     * Removes every leading character that is one of chars.
     */
    public static String stripStart(String s, String chars) {
        return org.apache.commons.lang3.StringUtils.stripStart(s, chars);
    }

    /**
     * Removes every trailing character that is one of chars.
     */
    public static String stripEnd(String s, String chars) {
        return org.apache.commons.lang3.StringUtils.stripEnd(s, chars);
    }

    /**
     * Removes all repetitions of prefix at the start.
     */
    public static String trimStart(String s, String prefix) {
        if (s == null || isEmpty(prefix))
            return s;
        while (s.startsWith(prefix))
            s = s.substring(prefix.length());
        return s;
    }

    public static String removeLeading(String s, String prefix) {
        return trimStart(s, prefix);
    }

    /**
     * Removes all repetitions of suffix at the end.
     */
    public static String trimEnd(String s, String suffix) {
        if (s == null || isEmpty(suffix))
            return s;
        while (s.endsWith(suffix))
            s = s.substring(0, s.length() - suffix.length());
        return s;
    }

    public static String trimEndSeparators(String s, String separator) {
        return trimEnd(s, separator);
    }

    public static String removeTrailingSeparator(String s, String separator) {
        return trimEnd(s, separator);
    }

    /**
     * Splits at each of the separator characters; empty parts are dropped. null gives no parts.
     */
    public static String[] split(String s, String separatorChars) {
        List<String> parts = new ArrayList<String>();
        if (s != null) {
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || separatorChars.indexOf(s.charAt(i)) != -1) {
                    if (i > start)
                        parts.add(s.substring(start, i));
                    start = i + 1;
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator));
    }

    public static String join(Iterable<String> items, char separator) {
        return String.join(String.valueOf(separator), items);
    }
}
