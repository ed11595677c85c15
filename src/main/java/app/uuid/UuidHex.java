package app.uuid;

import kotlin.text.HexExtensionsKt;

class UuidHex extends UuidBase {

    /**
     * Throws IllegalArgumentException if the char at i is not '-'.
     */
    public static final void requireHyphen(String uuidString, int i) {
        checkHyphenAt(uuidString, i);
    }

    public static final void writeHexBytes(long value, byte[] bytes, int offset, int byteCount) {
        writeHexDigits(value, bytes, offset, byteCount);
    }

    private static final void checkHyphenAt(final String uuidString, final int startIndex) {
        if (uuidString.charAt(startIndex) != '-') {
            String message = "Expected '-' (hyphen) at index " + startIndex + ", but was '" + uuidString.charAt(startIndex) + "'";
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Writes the low count bytes of value as 2*count chars, lowest byte last. With value 0xAB12
     * and count 2, four chars are written and byte 0x12 fills the last two. Higher bits are
     * ignored, so sign fill from the shift does no harm.
     */
    private static final void writeHexDigits(long value, byte[] destination, int destinationOffset, int count) {
        long digits = value;
        int destinationEnd = destinationOffset + count * 2;

        for (int byteIndex = 0; byteIndex < count; ++byteIndex) {
            // two hex characters for the lowest byte, packed into one int
            int hexPair = HexExtensionsKt.getBYTE_TO_LOWER_CASE_HEX_DIGITS()[(int) (digits & 255L)];
            // relative index, from the end to the beginning.
            destination[destinationEnd - 1] = (byte) hexPair;
            // Steps back one pair; the high char of this pair lands just before its low char.
            destinationEnd -= 2;

            // high digit goes before the low one
            destination[destinationEnd] = (byte) (hexPair >> 8);

            // next byte
            digits >>= 8;
        }

    }
}
