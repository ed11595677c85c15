/*
 * Describes a prerequisite by an optional product name, optional minimum and maximum version
 * strings and a required installed package name, with a kotlinx.serialization serializer. Unlike
 * the other types here, the required element is the last one, index 3, so its mask bit is 8.
 * writeSelf writes the three optional strings only when non-null or defaults are forced, and it
 * always writes the package name. deserialize reads elements in fixed order or by reported index
 * and passes the resulting mask to the marker constructor. That constructor throws without the
 * package name and sets any other absent element to null.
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

public final class PrerequisiteInfo {
    private final String installedPackageName;
    private final String maxVersion;
    private final String minVersion;
    private final String productName;

    public static final Companion Companion = new Companion(null);

    // Bit n of seen is set when element n was present in the decoded input.
    public PrerequisiteInfo(int seen, String productName, String minVersion, String maxVersion, String installedPackageName, SerializationConstructorMarker marker) {
        // Bit 8 is the package name. For example, seen = 3 (product name and minimum version only)
        // throws, while seen = 8 alone passes with the other three fields null.
        if (8 != (seen & 8)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 8, Serializer.INSTANCE.getDescriptor());
        }
        // Bits 1, 2 and 4 map to productName, minVersion and maxVersion, and each clear bit forces
        // its field to null.
        if ((seen & 1) == 0) {
            this.productName = null;
        } else {
            this.productName = productName;
        }
        if ((seen & 2) == 0) {
            this.minVersion = null;
        } else {
            this.minVersion = minVersion;
        }
        if ((seen & 4) == 0) {
            this.maxVersion = null;
        } else {
            this.maxVersion = maxVersion;
        }
        // Assigned without a bit test because the check above already guarantees bit 8.
        this.installedPackageName = installedPackageName;
    }

    public static final void writeSelf(PrerequisiteInfo prerequisiteInfo, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
        // Each optional string is skipped when null unless the encoder writes defaults, so a
        // prerequisite with only a package name encodes as a single element.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 0) || prerequisiteInfo.productName != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, prerequisiteInfo.productName);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 1) || prerequisiteInfo.minVersion != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, prerequisiteInfo.minVersion);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 2) || prerequisiteInfo.maxVersion != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, prerequisiteInfo.maxVersion);
        }
        // The package name goes last to keep index 3, and it is never skipped.
        compositeEncoder.encodeStringElement(serialDescriptor, 3, prerequisiteInfo.installedPackageName);
    }

    public final String getInstalledPackageName() {
        return this.installedPackageName;
    }

    public final String getMaxVersion() {
        return this.maxVersion;
    }

    public final String getMinVersion() {
        return this.minVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrerequisiteInfo)) {
            return false;
        }

        PrerequisiteInfo prerequisiteInfo = (PrerequisiteInfo) obj;
        // All four fields take part in equality, with two nulls counting as equal.
        if (!Intrinsics.areEqual(this.productName, prerequisiteInfo.productName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.minVersion, prerequisiteInfo.minVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.maxVersion, prerequisiteInfo.maxVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.installedPackageName, prerequisiteInfo.installedPackageName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null strings contribute 0. For example, with only the package name set and its hash p,
        // the result is ((0*31 + 0)*31 + 0)*31 + p, which is just p.
        String product = this.productName;
        int productHash = (product == null ? 0 : product.hashCode()) * 31;
        String min = this.minVersion;
        int partialHash = (productHash + (min == null ? 0 : min.hashCode())) * 31;
        String max = this.maxVersion;
        return ((partialHash + (max != null ? max.hashCode() : 0)) * 31) + this.installedPackageName.hashCode();
    }

    @Override
    public String toString() {
        return "PrerequisiteInfo(productName=" + this.productName + ", minVersion=" + this.minVersion + ", maxVersion=" + this.maxVersion + ", installedPackageName=" + this.installedPackageName + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<PrerequisiteInfo> serializer() {
            return Serializer.INSTANCE;
        }
    }

    public static final class Serializer implements GeneratedSerializer<PrerequisiteInfo> {

        public static final Serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        @Override
        public final KSerializer<?>[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // Three nullable string serializers cover the optional elements, followed by the plain
            // one for the required package name at index 3.
            return new KSerializer[]{BuiltinSerializersKt.getNullable(stringSerializer), BuiltinSerializersKt.getNullable(stringSerializer), BuiltinSerializersKt.getNullable(stringSerializer), stringSerializer};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        static {
            // INSTANCE is assigned before the four-element descriptor is created around it.
            Serializer serializer = new Serializer();
            INSTANCE = serializer;
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.PrerequisiteInfo", serializer, 4);
            // The order here fixes the indexes: productName 0, minVersion 1, maxVersion 2 and
            // installedPackageName 3. Only the last is required.
            pluginGeneratedSerialDescriptor.addElement("productName", true);
            pluginGeneratedSerialDescriptor.addElement("minVersion", true);
            pluginGeneratedSerialDescriptor.addElement("maxVersion", true);
            pluginGeneratedSerialDescriptor.addElement("installedPackageName", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }


        @Override
        public final PrerequisiteInfo deserialize(Decoder decoder) {
            String minVersion;
            String maxVersion;
            String installedPackageName;
            String productName;
            int seen;
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            // Sequential decoding reads all four elements in order and sets the mask to 15, with
            // every bit from 1 to 8 set.
            if (compositeDecoder.decodeSequentially()) {
                StringSerializer stringSerializer = StringSerializer.INSTANCE;
                String decodedProductName = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, stringSerializer, null);
                String decodedMinVersion = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, stringSerializer, null);
                String decodedMaxVersion = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, stringSerializer, null);
                installedPackageName = compositeDecoder.decodeStringElement(serialDescriptor, 3);
                minVersion = decodedMinVersion;
                maxVersion = decodedMaxVersion;
                productName = decodedProductName;
                seen = 15;
            } else {
                boolean decoding = true;
                int seenBits = 0;
                String currentProductName = null;
                String currentMinVersion = null;
                String currentMaxVersion = null;
                String currentInstalledPackageName = null;
                while (decoding) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    // DECODE_DONE ends the loop. Every other index reads its element and sets the
                    // matching bit.
                    if (index == CompositeDecoder.DECODE_DONE) {
                        decoding = false;
                    } else if (index == 0) {
                        currentProductName = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, currentProductName);
                        seenBits |= 1;
                    } else if (index == 1) {
                        currentMinVersion = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, currentMinVersion);
                        seenBits |= 2;
                    } else if (index == 2) {
                        // The earlier max version is passed as the previous value, so a repeated
                        // key is resolved by the string serializer.
                        String decodedMaxVersion = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, currentMaxVersion);
                        seenBits |= 4;
                        currentMaxVersion = decodedMaxVersion;
                    } else {
                        if (index != 3) {
                            // Indexes beyond 3 abort with UnknownFieldException.
                            throw new UnknownFieldException(index);
                        }
                        currentInstalledPackageName = compositeDecoder.decodeStringElement(serialDescriptor, 3);
                        seenBits |= 8;
                    }
                }
                minVersion = currentMinVersion;
                maxVersion = currentMaxVersion;
                installedPackageName = currentInstalledPackageName;
                productName = currentProductName;
                seen = seenBits;
            }
            compositeDecoder.endStructure(serialDescriptor);
            // The mask is checked in the constructor after the structure is closed, so input
            // lacking installedPackageName fails there.
            return new PrerequisiteInfo(seen, productName, minVersion, maxVersion, installedPackageName, null);
        }

        @Override
        public final void serialize(Encoder encoder, PrerequisiteInfo value) {
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            // Delegates to writeSelf between opening and closing the structure, so the
            // optional-field rules apply on every encode.
            PrerequisiteInfo.writeSelf(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        private Serializer() {
        }
    }
}
