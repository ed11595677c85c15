package types;

/**
 * The value types a server job names by code (argument "value-type").
 */
public enum ValueType {
    String(0),
    Boolean(1),
    SInt8(2),
    UInt8(3),
    SInt16(4),
    UInt16(5),
    SInt32(6),
    UInt32(7),
    SInt64(8),
    UInt64(9),
    Real32(10),
    Real64(11);

    private final int code;

    ValueType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code throws IllegalArgumentException.
     */
    public static ValueType fromCode(int code) {
        for (ValueType type : values())
            if (type.code == code)
                return type;
        throw new IllegalArgumentException("Unknown value type " + code);
    }
}
