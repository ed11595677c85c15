/*
 * Converts values to and from byte arrays. Boxed primitives, their arrays, strings, Joda DateTime
 * and Duration get a compact fixed binary layout, and every other type goes through standard Java
 * object serialization. Two static maps, filled once in the static initializer, pair each
 * supported class with a reader and a writer. The type-aware Serialize and Deserialize look the
 * requested class up there and fall back to ObjectOutputStream and ObjectInputStream when it is
 * absent. Writers share one helper that runs a lambda against a DataOutputStream over an in-memory
 * buffer, so numbers are big-endian, and readers wrap the bytes in a DataInputStream. No type tag
 * or element count is written, so bytes can only be read back by passing the same class that wrote
 * them.
 */
package com.lanraria.fenbevio.blackboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BinarySerializer implements BinarySerializerInterface {

    /**
     * Readers keyed by the exact class passed to Deserialize; the lookup matches the Class object
     * itself, so a subclass or a primitive class token such as int.class finds no entry here.
     */
    private static final Map<Class<?>, Func<byte[],Object>> mk_ToTypes = new HashMap<>(32);
    /**
     * Writers keyed the same way; declared blank final, so it is assigned exactly once inside the
     * static block before any put.
     */
    private static final Map<Class<?>, Func<Object,byte[]>> mk_FromTypes;

    /**
     * Registers the per-type converters.
     */
    static {
        // Scalar readers each expect the exact byte layout produced by the matching From method,
        // and most of them ignore any bytes after the first value.
        mk_ToTypes.put(Boolean.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToBoolean(value); } });
        mk_ToTypes.put(Byte.class, new Func<byte[],Object>() { public Object convert(byte[] value) { return BinarySerializer.ToByte(value); } });
        mk_ToTypes.put(Character.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToChar(value); } });
        mk_ToTypes.put(Short.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToInt16(value); } });
        mk_ToTypes.put(Integer.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToInt32(value); } });
        mk_ToTypes.put(Long.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToInt64(value); } });
        mk_ToTypes.put(String.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToString(value); } });
        mk_ToTypes.put(DateTime.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToDateTime(value); } });
        mk_ToTypes.put(Duration.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToTimeSpan(value); } });
        mk_ToTypes.put(Float.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToSingle(value); } });
        mk_ToTypes.put(Double.class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToDouble(value); } });

        // Array readers work out the element count from the byte length, since the writers store
        // no count prefix.
        mk_ToTypes.put(Boolean[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToBooleanArray(value); } });
        mk_ToTypes.put(Byte[].class, new Func<byte[],Object>() { public Object convert(byte[] value) { return BinarySerializer.ToByteArray(value); } });
        mk_ToTypes.put(Character[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToCharArray(value); } });
        mk_ToTypes.put(Short[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToInt16Array(value); } });
        mk_ToTypes.put(Integer[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToInt32Array(value); } });
        mk_ToTypes.put(Long[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToInt64Array(value); } });
        mk_ToTypes.put(Float[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToSingleArray(value); } });
        mk_ToTypes.put(Double[].class, new Func<byte[],Object>() { public Object convert(byte[] value) throws IOException { return BinarySerializer.ToDoubleArray(value); } });

        // Writers mirror the readers entry for entry; a class added to one map needs its
        // counterpart in the other for a round trip to work.
        mk_FromTypes = new HashMap<>(32);
        mk_FromTypes.put(Boolean.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromBoolean(value); } });
        mk_FromTypes.put(Byte.class, new Func<Object,byte[]>() { public byte[] convert(Object value) { return BinarySerializer.FromByte(value); } });
        mk_FromTypes.put(Character.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromChar(value); } });
        mk_FromTypes.put(Short.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromInt16(value); } });
        mk_FromTypes.put(Integer.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromInt32(value); } });
        mk_FromTypes.put(Long.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromInt64(value); } });
        mk_FromTypes.put(String.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromString(value); } });
        mk_FromTypes.put(DateTime.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromDateTime(value); } });
        mk_FromTypes.put(Duration.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromTimeSpan(value); } });
        mk_FromTypes.put(Float.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromSingle(value); } });
        mk_FromTypes.put(Double.class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromDouble(value); } });

        // Array writers emit elements back to back with no length, so an empty array becomes zero
        // bytes, and every array reader turns zero bytes back into an empty array.
        mk_FromTypes.put(Boolean[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromBooleanArray(value); } });
        mk_FromTypes.put(Byte[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) { return BinarySerializer.FromByteArray(value); } });
        mk_FromTypes.put(Character[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromCharArray(value); } });
        mk_FromTypes.put(Short[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromInt16Array(value); } });
        mk_FromTypes.put(Integer[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromInt32Array(value); } });
        mk_FromTypes.put(Long[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromInt64Array(value); } });
        mk_FromTypes.put(Float[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromSingleArray(value); } });
        mk_FromTypes.put(Double[].class, new Func<Object,byte[]>() { public byte[] convert(Object value) throws IOException { return BinarySerializer.FromDoubleArray(value); } });
    }

    ///
    /// Helpers
    ///
    private Object Deserialize(InputStream istm)
            throws IOException, ClassNotFoundException {

        // Closing the ObjectInputStream also closes the wrapped stream; readObject returns null if
        // a null reference was serialized.
        try (ObjectInputStream ois = new ObjectInputStream(istm)) {
            return ois.readObject();
        }
    }

    /**
     * Shared writer for the fixed layouts: the try-with-resources close flushes the
     * DataOutputStream, so toByteArray sees every byte the lambda wrote.
     */
    private static <T> byte[] From(T value, Action<T,DataOutputStream> dout)
            throws IOException {

        ByteArrayOutputStream bostm = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(bostm)) {
            dout.run(value, dos);
        }
        bostm.flush();
        return bostm.toByteArray();
    }

    ///
    /// From Serializers
    ///
    private static byte[] FromBoolean(Object value)
            throws IOException {

        // The cast unboxes the Object, so a value that is not a Boolean throws ClassCastException;
        // writeBoolean emits one byte, 1 for true and 0 for false.
        return From((boolean)value, (v,dos) -> { dos.writeBoolean(v); });
    }

    private static byte[] FromBooleanArray(Object value)
            throws IOException {

        // Each element is unboxed in the loop, so a null entry throws NullPointerException; output
        // is one byte per element.
        return From((Boolean[])value, (v,dos) -> { for (boolean z : v) dos.writeBoolean(z); });
    }

    private static byte[] FromByte(Object value) {
        // Stored as the raw byte with no stream, giving a one-byte array.
        return new byte[] { (byte)value };
    }

    private static byte[] FromByteArray(Object value) {
        Byte[] bytes = (Byte[])value;
        byte[] result = new byte[bytes.length];
        // Copies with auto-unboxing, so a null element throws NullPointerException.
        for (int index = 0; (index != bytes.length); index++) { result[index] = bytes[index]; }
        return result;
    }

    private static byte[] FromChar(Object value)
            throws IOException {

        // writeChar emits the UTF-16 code unit as two bytes, high byte first.
        return From((char)value, (v,dos) -> { dos.writeChar(v); });
    }

    private static byte[] FromCharArray(Object value)
            throws IOException {

        // Two bytes per element, which ToCharArray relies on when it divides the length by 2.
        return From((Character[])value, (v,dos) -> { for (char z : v) dos.writeChar(z); });
    }

    private static byte[] FromDateTime(Object value)
            throws IOException {

        // Only the instant in milliseconds since the epoch is kept, as an 8-byte long; the zone
        // and chronology of the DateTime are not written.
        return FromInt64(((DateTime)value).getMillis());
    }

    private static byte[] FromDouble(Object value)
            throws IOException {

        // Eight bytes, the bit pattern from Double.doubleToLongBits, high byte first.
        return From((double)value, (v,dos) -> { dos.writeDouble(v); });
    }

    private static byte[] FromDoubleArray(Object value)
            throws IOException {

        return From((Double[])value, (v,dos) -> { for (double z : v) dos.writeDouble(z); });
    }

    private static byte[] FromInt16(Object value)
            throws IOException {

        // Two bytes, high byte first.
        return From((short)value, (v,dos) -> { dos.writeShort(v); });
    }

    private static byte[] FromInt16Array(Object value)
            throws IOException {

        // Two bytes per element, matching the length / 2 count in ToInt16Array.
        return From((Short[])value, (v,dos) -> { for (short z : v) dos.writeShort(z); });
    }

    private static byte[] FromInt32(Object value)
            throws IOException {

        // Four bytes, high byte first.
        return From((int)value, (v,dos) -> { dos.writeInt(v); });
    }

    private static byte[] FromInt32Array(Object value)
            throws IOException {

        // Four bytes per element, matching the length / 4 count in ToInt32Array.
        return From((Integer[])value, (v,dos) -> { for (int z : v) dos.writeInt(z); });
    }

    private static byte[] FromInt64(Object value)
            throws IOException {

        // Eight bytes, high byte first; FromDateTime and FromTimeSpan reuse this layout.
        return From((long)value, (v,dos) -> { dos.writeLong(v); });
    }

    private static byte[] FromInt64Array(Object value)
            throws IOException {

        return From((Long[])value, (v,dos) -> { for (long z : v) dos.writeLong(z); });
    }

    private static byte[] FromSingle(Object value)
            throws IOException {

        // Four bytes, the bit pattern from Float.floatToIntBits.
        return From((float)value, (v,dos) -> { dos.writeFloat(v); });
    }

    private static byte[] FromSingleArray(Object value)
            throws IOException {

        // Four bytes per element, matching the length / 4 count in ToSingleArray.
        return From((Float[])value, (v,dos) -> { for (float z : v) dos.writeFloat(z); });
    }

    private static byte[] FromString(Object value)
            throws IOException {

        String valueStr = (String)value;
        // Long strings are written as consecutive UTF chunks to stay within writeUTF's size limit
        if ((valueStr != null) && (valueStr.length() > 0x4000)) {
            // Each chunk is 0x4000 (16384) chars, and modified UTF-8 takes at most three bytes per
            // char. A chunk therefore needs at most 49152 bytes, under the 65535 that the two-byte
            // length prefix of writeUTF allows.
            List<byte[]> arrays = new ArrayList<>();
            int bytesCount = 0;
            while (valueStr != null) {
                String substr = null;
                // Splits off the head. For a 40000-char string the passes write 16384, then 16384,
                // then the remaining 7232 chars, each with its own length prefix.
                if (valueStr.length() > 0x4000) {
                    substr = valueStr.substring(0x4000);
                    valueStr = valueStr.substring(0, 0x4000);
                }
                byte[] substrArray = From(valueStr, (v,dos) -> { dos.writeUTF(v); });
                arrays.add(substrArray);
                bytesCount += substrArray.length;
                // Moves on to the tail, which is null after the last chunk and ends the loop.
                valueStr = substr;
            }
            // Joins the chunk encodings in order into one array; ToString reads it back by calling
            // readUTF until no bytes remain.
            byte[] resultArray = new byte[bytesCount];
            int index = 0;
            for (byte[] array : arrays) {
                System.arraycopy(array, 0, resultArray, index, array.length);
                index += array.length;
            }
            return resultArray;
        }

        // A string of 16384 chars or fewer is a single writeUTF record: a two-byte length followed
        // by the encoded bytes.
        return From(valueStr, (v,dos) -> { dos.writeUTF(v); });
    }

    private static byte[] FromTimeSpan(Object value)
            throws IOException {

        // Stores the length of the Duration in milliseconds as an 8-byte long, the same layout
        // FromDateTime uses.
        return FromInt64(((Duration)value).getMillis());
    }

    ///
    /// Serializer
    ///
    private void Serialize(OutputStream ostm, Object value)
            throws IOException {

        // Writes the Java serialization header and object graph, and closing flushes it into ostm.
        // The value and everything it references must be Serializable, or writeObject throws
        // NotSerializableException.
        try (ObjectOutputStream oos = new ObjectOutputStream(ostm)) {
            oos.writeObject(value);
        }
    }

    ///
    /// To Deserializers
    ///
    private static Object ToBoolean(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Any nonzero first byte reads as true; an empty array throws EOFException.
            return dis.readBoolean();
        }
    }

    private static Object ToBooleanArray(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Booleans take one byte each, so the byte length is exactly the capacity needed.
            List<Boolean> values = new ArrayList<>(value.length);
            // Reads until the end of the stream
            try { do { values.add(dis.readBoolean()); } while (true); } catch (IOException ignore) { }
            // The swallowed IOException ends the loop; on an in-memory stream this is the
            // EOFException at the end of the data, so zero input bytes give an empty array.
            return values.toArray(new Boolean[values.size()]);
        }
    }

    private static Object ToByte(byte[] value) {
        // Returns the first byte boxed as a Byte; an empty array throws
        // ArrayIndexOutOfBoundsException, and extra bytes are ignored.
        return value[0];
    }

    private static Object ToByteArray(byte[] value) {
        Byte[] values = new Byte[value.length];
        // Boxes each byte, so the result has the same length as the input.
        for (int index = 0; (index != values.length); index++) { values[index] = value[index]; }
        return values;
    }

    private static Object ToChar(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        // Reads two bytes; fewer than two throws EOFException.
        try (DataInputStream dis = new DataInputStream(bistm)) { return dis.readChar(); }
    }

    private static Object ToCharArray(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // A trailing odd byte is dropped: 5 bytes give 2 chars, and the fifth byte is never
            // read.
            Character[] values = new Character[value.length/2];
            for (int index = 0; (index != values.length); index++) { values[index] = dis.readChar(); }
            return values;
        }
    }

    private static Object ToDateTime(byte[] value)
            throws IOException {

        // ToInt64 returns a boxed Long, which the cast unboxes; the DateTime is rebuilt from those
        // milliseconds in the default time zone, not the zone it had when written.
        long tm = (long)ToInt64(value);
        return new DateTime(tm);
    }

    private static Object ToDouble(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (  DataInputStream dis = new DataInputStream(bistm)) { return dis.readDouble(); }
    }

    private static Object ToDoubleArray(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Integer division drops an incomplete element: 20 bytes give 2 doubles, and the last
            // 4 bytes are ignored.
            Double[] values = new Double[value.length/8];
            for (int index = 0; (index != values.length); index++) { values[index] = dis.readDouble(); }
            return values;
        }
    }

    private static Object ToInt16(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) { return dis.readShort(); }
    }

    private static Object ToInt16Array(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Two bytes per element; an odd trailing byte is ignored.
            Short[] values = new Short[value.length/2];
            for (int index = 0; (index != values.length); index++) { values[index] = dis.readShort(); }
            return values;
        }
    }

    private static Object ToInt32(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) { return dis.readInt(); }
    }

    private static Object ToInt32Array(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Four bytes per element: 10 bytes give 2 ints, and the last 2 bytes are ignored.
            Integer[] values = new Integer[value.length/4];
            for (int index = 0; (index != values.length); index++) { values[index] = dis.readInt(); }
            return values;
        }
    }

    private static Object ToInt64(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) { return dis.readLong(); }
    }

    private static Object ToInt64Array(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Eight bytes per element, as written by FromInt64Array.
            Long[] values = new Long[value.length/8];
            for (int index = 0; (index != values.length); index++) { values[index] = dis.readLong(); }
            return values;
        }
    }

    private static Object ToSingle(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) { return dis.readFloat(); }
    }

    private static Object ToSingleArray(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // Four bytes per element, as written by FromSingleArray.
            Float[] values = new Float[value.length/4];
            for (int index = 0; (index != values.length); index++) { values[index] = dis.readFloat(); }
            return values;
        }
    }

    private static Object ToString(byte[] value)
            throws IOException {

        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        try (DataInputStream dis = new DataInputStream(bistm)) {
            // At least one record must be present, so an empty array throws EOFException.
            String str = dis.readUTF();
            // On an in-memory stream, available() reports the bytes left, so each chunk written by
            // FromString is appended in order until the array is used up.
            while (dis.available() > 0) { str += dis.readUTF(); }
            return str;
        }
    }

    private static Object ToTimeSpan(byte[] value)
            throws IOException {

        long tm = (long)ToInt64(value);
        // Rebuilds the Duration from the 8-byte millisecond count written by FromTimeSpan.
        return new Duration(tm);
    }

    ///
    /// BinarySerializerInterface
    ///

    @Override
    public Object Deserialize(byte[] value)
            throws IOException, ClassNotFoundException {

        // Expects a complete Java serialization stream as produced by Serialize(Object); other
        // bytes make ObjectInputStream throw an IOException such as StreamCorruptedException.
        ByteArrayInputStream bistm = new ByteArrayInputStream(value);
        return Deserialize(bistm);
    }

    @Override
    public byte[] Serialize(Object value)
            throws IOException {

        ByteArrayOutputStream ostm = new ByteArrayOutputStream();
        Serialize(ostm, value);
        // Safe to read here because the inner Serialize has already closed the ObjectOutputStream,
        // which flushes all buffered data into ostm.
        return ostm.toByteArray();
    }

    @Override
    public Object Deserialize(Class<?> type, byte[] value)
            throws IOException, ClassNotFoundException {

        // A registered class goes straight to its fixed-layout reader; the bytes are checked only
        // as far as that reader reads them.
        Func<byte[],Object> trans = mk_ToTypes.get(type);
        if (trans != null) { return trans.convert(value); }

        // Unregistered classes fall back to Java deserialization, and the runtime class of the
        // result must equal type or be a subtype of it. A serialized null makes getClass throw
        // NullPointerException.
        Object retVal = Deserialize(value);
        Class<?> retType = retVal.getClass();
        if ((retType != type) && !type.isAssignableFrom(retType)) throw new IllegalArgumentException();

        return retVal;
    }

    @Override
    public byte[] Serialize(Class<?> type, Object value)
            throws IOException {

        // value must be non-null and an instance of type or of a subclass; a Long passed with
        // Integer.class throws IllegalArgumentException before any bytes are written.
        Class<?> retType = value.getClass();
        if ((retType != type) && !type.isAssignableFrom(retType)) throw new IllegalArgumentException();

        // The converter is picked by the declared type, not the runtime class. An Integer passed
        // with Number.class finds no entry and is Java-serialized, so it must be read back with
        // Number.class rather than Integer.class.
        Func<Object,byte[]> trans = mk_FromTypes.get(type);
        return ((trans != null) ? trans.convert(value) : Serialize(value));
    }

    /**
     * A function with two arguments and no return value.
     */
    private static interface Action<T1, T2> {

        /**
         * The function this interface models.
         *
         * @param v1
         *            The first argument
         * @param v2
         *            The second argument
         */
        void run(T1 v1, T2 v2)
                throws IOException;
    }

    /**
     * A function with one argument returning a particular type.
     * @param <T2> The type of the value returned by this function.
     */
    private interface Func<T1, T2> {

        /**
         * The function this interface models.
         *
         * @param v1
         *            The first argument
         * @return The return value from the function
         */
        T2 convert(T1 v1)
                throws IOException;
    }
}
