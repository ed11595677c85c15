package util;

/**
 * Converts between byte[] and Byte[], which RPC serializes as a JSON array of numbers.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    public static Byte[] box(byte[] bytes) {
        Byte[] result = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i];
        }
        return result;
    }

    public static byte[] unbox(Byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i];
        }
        return result;
    }
}
