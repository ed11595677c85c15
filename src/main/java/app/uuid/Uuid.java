/*
 * Holds an immutable 128-bit UUID as two longs and converts it to and from the 36-character
 * 8-4-4-4-12 lowercase hex form. The companion builds instances: fromLongs, and parse through it,
 * return the shared NIL instance when both halves are zero. toString fills its buffer from the
 * right, shifting the low bits out of each half through UuidHex.writeHexBytes. parse reads the
 * segments left to right, shifting earlier digits up and checking each hyphen. Comparison treats
 * each half as unsigned.
 */
package app.uuid;

import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;
import kotlin.text.StringsKt;

import java.io.Serializable;
import java.util.Comparator;

public final class Uuid implements Serializable {
    /**
     * fromLongs and parse return this same object for a zero/zero value; the public constructor
     * still makes a new one.
     */
    private static final Uuid NIL = new Uuid(0L, 0L);
    private final long mostSignificantBits;
    private final long leastSignificantBits;
    public static final UuidCompanion Companion = new UuidCompanion();
    private static final Comparator<Uuid> COMPARATOR = (a, b) -> compareUuids(a, b);

    public Uuid(long mostSignificantBits, long leastSignificantBits) {
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    /**
     * The low halves only matter when the high halves differ not at all; each half goes through
     * ULong and is then compared unsigned.
     */
    private static final int compareUuids(Uuid a, Uuid b) {
        // With unsigned comparison, a half with its top bit set, such as 0x8000000000000000, sorts
        // after 0x7fffffffffffffff instead of before it.
        return (a.mostSignificantBits != b.mostSignificantBits)
                ? Long.compareUnsigned(a.mostSignificantBits, b.mostSignificantBits)
                : Long.compareUnsigned(a.leastSignificantBits, b.leastSignificantBits);
    }

    public static final Uuid nil() {
        return NIL;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof Uuid)) return false;
        return (mostSignificantBits == ((Uuid) other).mostSignificantBits &&
                leastSignificantBits == ((Uuid) other).leastSignificantBits);
    }

    @Override
    public int hashCode() {
        long xor = mostSignificantBits ^ leastSignificantBits;
        // Folds the 64-bit xor into 32 bits. msb 1 and lsb 3 give xor 2 and hash 2, and any two
        // equal halves hash to 0.
        return (int) xor ^ (int) (xor >> 32);
    }

    @Override
    public String toString() {
        // 32 hex digits plus 4 hyphens make 36. Each call writes two lowercase digits per byte,
        // with the lowest byte at the right end of its range.
        byte[] result = new byte[36];

        // Least significant 48 bits
        int index = 24;
        long current = leastSignificantBits;
        // Six bytes become 12 digits at indices 24 to 35.
        UuidHex.writeHexBytes(current, result, index, 6);

        result[23] = '-';

        // Top 16 bits of the least significant half
        index = 19;
        // The unsigned shift keeps the sign bit from filling the top, and only the low two bytes
        // are written anyway.
        current = current >>> 48;
        UuidHex.writeHexBytes(current, result, index, 2);

        result[18] = '-';

        // Lowest 16 bits of the most significant half
        index = 14;
        current = mostSignificantBits;
        UuidHex.writeHexBytes(current, result, index, 2);

        result[13] = '-';

        // Middle 16 bits of the most significant half
        index = 9;
        // current still holds the most significant half shifted by 16, so the next shift reaches
        // bits 32 to 63. Example: 0x123456789abcdef0 prints as "12345678-9abc-def0".
        current = current >>> 16;
        UuidHex.writeHexBytes(current, result, index, 2);

        result[8] = '-';

        // Most significant 32 bits
        index = 0;
        current = current >>> 16;
        UuidHex.writeHexBytes(current, result, index, 4);

        // The buffer holds only ASCII hex digits and hyphens, so decoding gives exactly 36
        // characters.
        return StringsKt.decodeToString(result);
    }

    public static final class UuidCompanion {
        private UuidCompanion() {
        }

        public final Uuid fromLongs(long mostSignificantBits, long leastSignificantBits) {
            // The OR is zero only when both halves are zero.
            return ((mostSignificantBits | leastSignificantBits) == 0)
                    ? getNil()
                    : new Uuid(mostSignificantBits, leastSignificantBits);
        }

        public final Uuid getNil() {
            return Uuid.nil();
        }

        public final Uuid parse(String uuidString) {
            // Checking the length first guarantees that indices 0 to 35, used by every read and
            // hyphen check below, exist.
            if (uuidString.length() != 36) {
                throw new IllegalArgumentException("Expected a 36-char string in the standard uuid format.");
            }

            // Read the first 3 segments of the uuid into mostSignificantBits,
            // highest segment first.
            long mostSignificantBits = 0;

            // 0, 1, 2, 3
            // 4, 5
            // 6, 7
            // 8, 9
            // 10, 11, 12, 13, 14, 15

            // first segment: top 32 bits
            mostSignificantBits |= HexExtensionsKt.hexToLong(uuidString, 0, 8, HexFormat.Companion.getDefault());

            // requireHyphen throws IllegalArgumentException naming the index and the character
            // found there.
            UuidHex.requireHyphen(uuidString, 8);

            // Each 16-bit shift makes room for the next four digits: "12345678-9abc-def0" builds
            // 0x12345678, then 0x123456789abc, then 0x123456789abcdef0.
            mostSignificantBits <<= 16;
            mostSignificantBits |= HexExtensionsKt.hexToLong(uuidString, 9, 13, HexFormat.Companion.getDefault());

            UuidHex.requireHyphen(uuidString, 13);

            mostSignificantBits <<= 16;
            mostSignificantBits |= HexExtensionsKt.hexToLong(uuidString, 14, 18, HexFormat.Companion.getDefault());

            UuidHex.requireHyphen(uuidString, 18);

            // Read the fourth segment.
            long leastSignificantBits = HexExtensionsKt.hexToLong(uuidString, 19, 23, HexFormat.Companion.getDefault());

            UuidHex.requireHyphen(uuidString, 23);

            // The fourth segment becomes the top 16 bits, leaving 48 bits for the 12-digit fifth
            // segment: "8000-000000000001" gives 0x8000000000000001.
            leastSignificantBits <<= 48;

            // Read the fifth segment.
            leastSignificantBits |= HexExtensionsKt.hexToLong(uuidString, 24, 36, HexFormat.Companion.getDefault());

            // An all-zero string returns the shared NIL instance rather than a new object.
            return fromLongs(mostSignificantBits, leastSignificantBits);
        }
    }
}
