/*
 * Holds a required URL plus two optional Boolean flags and converts them to and from
 * kotlinx.serialization formats. Serializer.serialize opens a structure and hands the fields to
 * writeSelf, which always writes the URL as element 0 and writes each flag only when it is
 * non-null or the encoder asks for defaults. Serializer.deserialize reads elements either in fixed
 * order or by reported index and records which ones arrived in a bit mask. It passes that mask to
 * the marker constructor, which rejects input without the URL and leaves absent flags null.
 * Element indexes 0 to 2 and mask bits 1, 2 and 4 follow the order in which the descriptor adds
 * the elements.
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
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

public final class InstallPreconditionInfo {
    /**
     * Both flags stay null when the input omits them, and writeSelf then leaves them out of the
     * output unless the encoder asks to encode defaults.
     */
    private Boolean authenticationRequired;
    private Boolean ignoreCertificateErrors;
    private final String url;

    /**
     * Exposes serializer() so callers can obtain the shared Serializer.INSTANCE without touching
     * the nested class.
     */
    public static final Companion Companion = new Companion(null);

    // Bit n of seen is set when element n was present in the decoded input.
    public InstallPreconditionInfo(int seen, String url, Boolean authenticationRequired, Boolean ignoreCertificateErrors, SerializationConstructorMarker marker) {
        // Bit 1 is the URL, the only required element. For example, seen = 5 (URL and
        // ignoreCertificateErrors) passes, while seen = 4 throws a missing-field exception built
        // from the descriptor.
        if (1 != (seen & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, Serializer.INSTANCE.getDescriptor());
        }
        this.url = url;
        // A clear bit means the element was absent, so the field is set to null whatever value was
        // passed in.
        if ((seen & 2) == 0) {
            this.authenticationRequired = null;
        } else {
            this.authenticationRequired = authenticationRequired;
        }
        if ((seen & 4) == 0) {
            this.ignoreCertificateErrors = null;
        } else {
            this.ignoreCertificateErrors = ignoreCertificateErrors;
        }
    }

    public static final void writeSelf(InstallPreconditionInfo installPreconditionInfo, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
        // Written unconditionally because the descriptor marks the URL as not optional.
        compositeEncoder.encodeStringElement(serialDescriptor, 0, installPreconditionInfo.url);
        // A null flag is skipped unless the format is configured to write default values, so an
        // absent flag decodes back to null on a round trip.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 1) || installPreconditionInfo.authenticationRequired != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 1, BooleanSerializer.INSTANCE, installPreconditionInfo.authenticationRequired);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 2) || installPreconditionInfo.ignoreCertificateErrors != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 2, BooleanSerializer.INSTANCE, installPreconditionInfo.ignoreCertificateErrors);
        }
    }

    public final Boolean getAuthenticationRequired() {
        return this.authenticationRequired;
    }

    public final Boolean getIgnoreCertificateErrors() {
        return this.ignoreCertificateErrors;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallPreconditionInfo)) {
            return false;
        }

        InstallPreconditionInfo installPreconditionInfo = (InstallPreconditionInfo) obj;
        // Intrinsics.areEqual treats two nulls as equal, so two instances that both lack a flag
        // still compare equal.
        if (!Intrinsics.areEqual(this.url, installPreconditionInfo.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.authenticationRequired, installPreconditionInfo.authenticationRequired)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ignoreCertificateErrors, installPreconditionInfo.ignoreCertificateErrors)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier chain with 0 for null flags. For example, url hash h,
        // authenticationRequired null and ignoreCertificateErrors TRUE give (h*31 + 0)*31 + 1231,
        // with int overflow wrapping silently.
        int urlHash = this.url.hashCode() * 31;
        Boolean authRequired = this.authenticationRequired;
        int partialHash = (urlHash + (authRequired == null ? 0 : authRequired.hashCode())) * 31;
        Boolean ignoreErrors = this.ignoreCertificateErrors;
        return partialHash + (ignoreErrors != null ? ignoreErrors.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "InstallPreconditionInfo(url=" + this.url + ", authenticationRequired=" + this.authenticationRequired + ", ignoreCertificateErrors=" + this.ignoreCertificateErrors + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker parameter only separates this public constructor from the private one, and
         * the static field passes null for it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<InstallPreconditionInfo> serializer() {
            return Serializer.INSTANCE;
        }
    }

    public static final class Serializer implements GeneratedSerializer<InstallPreconditionInfo> {

        public static final Serializer INSTANCE;
        /**
         * Built once in the static block below and shared by every encode and decode.
         */
        private static final SerialDescriptor descriptor;

        @Override
        public final KSerializer<?>[] childSerializers() {
            // One serializer per element in index order: a plain string serializer for the URL and
            // nullable Boolean serializers for both flags.
            return new KSerializer[]{StringSerializer.INSTANCE, BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE), BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE)};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        static {
            // INSTANCE is assigned before the descriptor is built, and the descriptor receives
            // this serializer so it can look up element descriptors through childSerializers.
            Serializer serializer = new Serializer();
            INSTANCE = serializer;
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.InstallPreconditionInfo", serializer, 3);
            // The order of these calls fixes element indexes 0, 1 and 2. The second argument marks
            // an element optional, and only url is required.
            pluginGeneratedSerialDescriptor.addElement("url", false);
            pluginGeneratedSerialDescriptor.addElement("authenticationRequired", true);
            pluginGeneratedSerialDescriptor.addElement("ignoreCertificateErrors", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }


        @Override
        public final InstallPreconditionInfo deserialize(Decoder decoder) {
            String url;
            Boolean authenticationRequired;
            Boolean ignoreCertificateErrors;
            int seen;
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            // Sequential mode means the format supplies every element in index order, so all three
            // are read in turn and the mask is set to 7 as if each had been seen.
            if (compositeDecoder.decodeSequentially()) {
                String decodedUrl = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                Boolean decodedAuthenticationRequired = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, BooleanSerializer.INSTANCE, null);
                ignoreCertificateErrors = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, BooleanSerializer.INSTANCE, null);
                seen = 7;
                url = decodedUrl;
                authenticationRequired = decodedAuthenticationRequired;
            } else {
                boolean decoding = true;
                int seenBits = 0;
                String currentUrl = null;
                Boolean currentAuthenticationRequired = null;
                Boolean currentIgnoreCertificateErrors = null;
                // Otherwise the format reports element indexes in any order until DECODE_DONE, and
                // each case records its own bit in seenBits.
                while (decoding) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    if (index != CompositeDecoder.DECODE_DONE) {
                        if (index == 0) {
                            currentUrl = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                            seenBits |= 1;
                        } else if (index == 1) {
                            // The value already read is passed as the previous one, so a repeated
                            // key is resolved by the element serializer and the bit is simply set
                            // again.
                            currentAuthenticationRequired = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, BooleanSerializer.INSTANCE, currentAuthenticationRequired);
                            seenBits |= 2;
                        } else {
                            if (index != 2) {
                                // Any index outside 0 to 2 stops decoding with
                                // UnknownFieldException.
                                throw new UnknownFieldException(index);
                            }
                            currentIgnoreCertificateErrors = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, BooleanSerializer.INSTANCE, currentIgnoreCertificateErrors);
                            seenBits |= 4;
                        }
                    } else {
                        decoding = false;
                    }
                }
                url = currentUrl;
                authenticationRequired = currentAuthenticationRequired;
                ignoreCertificateErrors = currentIgnoreCertificateErrors;
                seen = seenBits;
            }
            // endStructure closes the structure opened above. The constructor then checks the
            // mask, so a missing URL is reported there rather than in the loop.
            compositeDecoder.endStructure(serialDescriptor);
            return new InstallPreconditionInfo(seen, url, authenticationRequired, ignoreCertificateErrors, null);
        }

        @Override
        public final void serialize(Encoder encoder, InstallPreconditionInfo value) {
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            // Encoding is delegated to writeSelf between beginStructure and endStructure, so the
            // field rules live in one place.
            InstallPreconditionInfo.writeSelf(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        private Serializer() {
        }
    }
}
