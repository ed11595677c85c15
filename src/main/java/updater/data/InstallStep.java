/*
 * Describes one install step as a required type string and an optional file path, with its own
 * kotlinx.serialization serializer. Encoding goes through Serializer.serialize into writeSelf,
 * which writes the type as element 0 and writes the path only when it is non-null or defaults are
 * forced. Decoding reads the two elements in fixed order or by reported index and tracks them in a
 * two-bit mask. It hands that mask to the marker constructor, which throws when the type is
 * missing and leaves an absent path null.
 */
package updater.data;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

public final class InstallStep {
    private final String filePath;
    private final String type;

    public static final Companion Companion = new Companion(null);

    // Bit n of seen is set when element n was present in the decoded input.
    public InstallStep(int seen, String type, String filePath, SerializationConstructorMarker marker) {
        // Bit 1 marks the type. seen = 2 (only a path) fails here, while seen = 1 or 3 passes.
        if (1 != (seen & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, Serializer.INSTANCE.getDescriptor());
        }
        this.type = type;
        // Without bit 2 the path is null even if a value was passed.
        if ((seen & 2) == 0) {
            this.filePath = null;
        } else {
            this.filePath = filePath;
        }
    }

    public static final void writeSelf(InstallStep installStep, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
        // The type is required, so it is written every time.
        compositeEncoder.encodeStringElement(serialDescriptor, 0, installStep.type);
        // A null path is omitted unless the encoder is set to write defaults.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 1) || installStep.filePath != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, installStep.filePath);
        }
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallStep)) {
            return false;
        }

        InstallStep installStep = (InstallStep) obj;
        // Equality and hashing cover both fields, and areEqual treats two null paths as equal.
        if (!Intrinsics.areEqual(this.type, installStep.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.filePath, installStep.filePath)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: a type hash t and a null path give t*31 + 0. A non-null path adds its own hash
        // instead of 0.
        int typeHash = this.type.hashCode() * 31;
        String path = this.filePath;
        return typeHash + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        return "InstallStep(type=" + this.type + ", filePath=" + this.filePath + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<InstallStep> serializer() {
            return Serializer.INSTANCE;
        }
    }

    public static final class Serializer implements GeneratedSerializer<InstallStep> {

        public static final Serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        @Override
        public final KSerializer<?>[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // Index 0 holds the plain string serializer for type, and index 1 its nullable form
            // for filePath.
            return new KSerializer[]{stringSerializer, BuiltinSerializersKt.getNullable(stringSerializer)};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        static {
            // INSTANCE is set first, then the descriptor is built around it with room for two
            // elements.
            Serializer serializer = new Serializer();
            INSTANCE = serializer;
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.InstallStep", serializer, 2);
            // Registration order makes type index 0 (required) and filePath index 1 (optional).
            // deserialize, writeSelf and the mask bits all depend on this order.
            pluginGeneratedSerialDescriptor.addElement("type", false);
            pluginGeneratedSerialDescriptor.addElement("filePath", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }


        @Override
        public final InstallStep deserialize(Decoder decoder) {
            String filePath;
            int seen;
            String type;
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            // In sequential mode both elements arrive in order, so seen is set to 3 without
            // checking each one.
            if (compositeDecoder.decodeSequentially()) {
                String decodedType = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                filePath = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, null);
                type = decodedType;
                seen = 3;
            } else {
                boolean decoding = true;
                int seenBits = 0;
                String currentFilePath = null;
                String currentType = null;
                // Index-driven decoding reads whatever element the format reports until
                // DECODE_DONE, setting bit 1 for type and bit 2 for filePath.
                while (decoding) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    if (index != CompositeDecoder.DECODE_DONE) {
                        if (index == 0) {
                            currentType = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                            seenBits |= 1;
                        } else {
                            if (index != 1) {
                                // Indexes other than 0 and 1 abort with UnknownFieldException.
                                throw new UnknownFieldException(index);
                            }
                            currentFilePath = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, currentFilePath);
                            seenBits |= 2;
                        }
                    } else {
                        decoding = false;
                    }
                }
                filePath = currentFilePath;
                seen = seenBits;
                type = currentType;
            }
            // After the structure is closed, the constructor checks the mask. For example, input
            // with only filePath yields seen = 2 and throws there.
            compositeDecoder.endStructure(serialDescriptor);
            return new InstallStep(seen, type, filePath, null);
        }

        @Override
        public final void serialize(Encoder encoder, InstallStep value) {
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            // Field encoding stays in writeSelf, framed by the structure calls.
            InstallStep.writeSelf(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        private Serializer() {
        }
    }
}
