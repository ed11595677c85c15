/*
 * Describes an installer as a required list of InstallStep entries, an optional lockScreen flag
 * and an optional InstallPreconditionInfo, and serializes them with kotlinx.serialization. It
 * builds on the other two types by wrapping InstallStep.Serializer in a list serializer and by
 * calling InstallPreconditionInfo.Serializer for the nested object. Encoding runs through
 * writeSelf, which always writes the list and writes the optional elements only when non-null or
 * defaults are forced. Decoding collects elements into a seen mask, and the marker constructor
 * requires bit 1 (the steps) and sets any absent optional element to null. The static
 * childSerializers array is shared by writeSelf, deserialize and Serializer.childSerializers.
 */
package updater.data;

import java.util.List;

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
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

public final class InstallerInfo {
    /**
     * Only element 0 needs a stored serializer, the ArrayList serializer of InstallStep. Slots 1
     * and 2 are null because those elements name their serializers directly where they are used.
     */
    private static final KSerializer<Object>[] childSerializers = new KSerializer[]{new ArrayListSerializer(InstallStep.Serializer.INSTANCE), null, null};
    private final InstallPreconditionInfo installPrecondition;
    private final Boolean lockScreen;
    private final List<InstallStep> steps;

    public static final Companion Companion = new Companion(null);

    // Bit n of seen is set when element n was present in the decoded input.
    public InstallerInfo(int seen, List steps, Boolean lockScreen, InstallPreconditionInfo installPrecondition, SerializationConstructorMarker marker) {
        // The steps list is the only required element, so seen = 6 (lockScreen and precondition
        // without steps) throws here.
        if (1 != (seen & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, Serializer.INSTANCE.getDescriptor());
        }
        this.steps = steps;
        // Clear bits 2 and 4 leave lockScreen and installPrecondition null.
        if ((seen & 2) == 0) {
            this.lockScreen = null;
        } else {
            this.lockScreen = lockScreen;
        }
        if ((seen & 4) == 0) {
            this.installPrecondition = null;
        } else {
            this.installPrecondition = installPrecondition;
        }
    }

    public static final KSerializer[] getChildSerializers() {
        return childSerializers;
    }

    public static final void writeSelf(InstallerInfo installerInfo, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
        KSerializer<Object>[] serializers = childSerializers;
        // The steps list is always encoded, through the shared list serializer at index 0.
        compositeEncoder.encodeSerializableElement(serialDescriptor, 0, serializers[0], installerInfo.steps);
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 1) || installerInfo.lockScreen != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 1, BooleanSerializer.INSTANCE, installerInfo.lockScreen);
        }
        // The nested precondition is written by its own serializer, and only when it is present or
        // when defaults are forced.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 2) || installerInfo.installPrecondition != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 2, InstallPreconditionInfo.Serializer.INSTANCE, installerInfo.installPrecondition);
        }
    }

    public final InstallPreconditionInfo getInstallPrecondition() {
        return this.installPrecondition;
    }

    public final List<InstallStep> getSteps() {
        return this.steps;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallerInfo)) {
            return false;
        }

        InstallerInfo installerInfo = (InstallerInfo) obj;
        // The lists are compared with List.equals, so element order and each InstallStep's own
        // equals decide the result.
        if (!Intrinsics.areEqual(this.steps, installerInfo.steps)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lockScreen, installerInfo.lockScreen)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.installPrecondition, installerInfo.installPrecondition)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same 31-multiplier chain as the other types here. For example, steps hash s, lockScreen
        // FALSE and no precondition give (s*31 + 1237)*31 + 0.
        int stepsHash = this.steps.hashCode() * 31;
        Boolean lock = this.lockScreen;
        int partialHash = (stepsHash + (lock == null ? 0 : lock.hashCode())) * 31;
        InstallPreconditionInfo precondition = this.installPrecondition;
        return partialHash + (precondition != null ? precondition.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "InstallerInfo(steps=" + this.steps + ", lockScreen=" + this.lockScreen + ", installPrecondition=" + this.installPrecondition + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<InstallerInfo> serializer() {
            return Serializer.INSTANCE;
        }
    }

    public static final class Serializer implements GeneratedSerializer<InstallerInfo> {

        public static final Serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        @Override
        public final KSerializer<?>[] childSerializers() {
            // Reuses the list serializer from the static array and wraps the Boolean and
            // precondition serializers as nullable, matching elements 0 to 2.
            return new KSerializer[]{InstallerInfo.getChildSerializers()[0], BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE), BuiltinSerializersKt.getNullable(InstallPreconditionInfo.Serializer.INSTANCE)};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        static {
            // The descriptor is built after INSTANCE is set and receives this serializer for
            // element lookups.
            Serializer serializer = new Serializer();
            INSTANCE = serializer;
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.InstallerInfo", serializer, 3);
            // The add order makes steps index 0 (required), lockScreen index 1 and
            // installPrecondition index 2 (both optional).
            pluginGeneratedSerialDescriptor.addElement("steps", false);
            pluginGeneratedSerialDescriptor.addElement("lockScreen", true);
            pluginGeneratedSerialDescriptor.addElement("installPrecondition", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }


        @Override
        public final InstallerInfo deserialize(Decoder decoder) {
            List steps;
            Boolean lockScreen;
            InstallPreconditionInfo installPrecondition;
            int seen;
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            // Fetched once so both decoding paths use the same list serializer.
            KSerializer[] serializers = InstallerInfo.getChildSerializers();
            // Sequential formats deliver all three elements in order, so the mask is set to 7
            // directly.
            if (compositeDecoder.decodeSequentially()) {
                List decodedSteps = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 0, serializers[0], null);
                Boolean decodedLockScreen = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, BooleanSerializer.INSTANCE, null);
                installPrecondition = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, InstallPreconditionInfo.Serializer.INSTANCE, null);
                steps = decodedSteps;
                lockScreen = decodedLockScreen;
                seen = 7;
            } else {
                boolean decoding = true;
                List currentSteps = null;
                Boolean currentLockScreen = null;
                InstallPreconditionInfo currentInstallPrecondition = null;
                int seenBits = 0;
                while (decoding) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    if (index != CompositeDecoder.DECODE_DONE) {
                        if (index == 0) {
                            // A repeated steps key passes the list read so far as the previous
                            // value, leaving the list serializer to decide how the two combine.
                            currentSteps = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 0, serializers[0], currentSteps);
                            seenBits |= 1;
                        } else if (index == 1) {
                            currentLockScreen = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, BooleanSerializer.INSTANCE, currentLockScreen);
                            seenBits |= 2;
                        } else {
                            if (index != 2) {
                                // Any index beyond 2 fails with UnknownFieldException.
                                throw new UnknownFieldException(index);
                            }
                            currentInstallPrecondition = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, InstallPreconditionInfo.Serializer.INSTANCE, currentInstallPrecondition);
                            seenBits |= 4;
                        }
                    } else {
                        decoding = false;
                    }
                }
                steps = currentSteps;
                lockScreen = currentLockScreen;
                installPrecondition = currentInstallPrecondition;
                seen = seenBits;
            }
            compositeDecoder.endStructure(serialDescriptor);
            // The constructor receives the mask and throws if the steps element never arrived.
            return new InstallerInfo(seen, steps, lockScreen, installPrecondition, null);
        }

        @Override
        public final void serialize(Encoder encoder, InstallerInfo value) {
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            InstallerInfo.writeSelf(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        private Serializer() {
        }
    }
}
