/*
 * Holds a reply made of an optional install flag and an optional next-retry instant, and converts
 * it to and from kotlinx.serialization formats. Encoding goes through the nested serializer's
 * serialize, which opens a structure and lets writeSelf emit each element that is non-null.
 * Decoding reads the elements into locals, sets one bit per element seen, and passes that mask to
 * the marker constructor, which nulls whatever was not seen. The Companion's serializer() hands
 * out the single serializer instance, whose descriptor marks both elements as optional.
 */
package updater.data;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.datetime.Instant;
import kotlinx.datetime.serializers.InstantIso8601Serializer;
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

public final class CanInstallResponse
{
    /**
     * Single shared Companion, built through the public marker constructor because the no-argument
     * one is private.
     */
    public static final Companion Companion = new Companion(null);
    private final Boolean canInstall;
    private final Instant nextRetryUtc;

    public CanInstallResponse()
    {
        // Mask 3 sets both bits, so the delegate constructor replaces both arguments with null;
        // the result equals new CanInstallResponse(null, null).
        this(null, null, 3, null);
    }//end constructor.

    /**
     * Writes the elements of {@code self}; nulls are skipped unless the
     * format asks for default values.
     */
    public static final void writeSelf(CanInstallResponse self, CompositeEncoder output, SerialDescriptor serialDesc)
    {
        // An element is written only when it is non-null or the encoder asks for defaults; because
        // the default is null, skipping it still decodes back to an equal object.
        if (output.shouldEncodeElementDefault(serialDesc, 0) || self.canInstall != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 0, BooleanSerializer.INSTANCE, self.canInstall);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 1) || self.nextRetryUtc != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 1, InstantIso8601Serializer.INSTANCE, self.nextRetryUtc);
        }
    }//end writeSelf.

    public final Boolean getCanInstall()
    {
        return canInstall;
    }

    public final Instant getNextRetryUtc()
    {
        return nextRetryUtc;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof CanInstallResponse))
        {
            return false;
        }

        CanInstallResponse that = (CanInstallResponse) other;

        // Objects.equals treats two nulls as equal, so two empty responses compare equal.
        if (!Objects.equals(canInstall, that.canInstall))
        {
            return false;
        }

        if (!Objects.equals(nextRetryUtc, that.nextRetryUtc))
        {
            return false;
        }

        return true;
    }//end equals.

    @Override
    public int hashCode()
    {
        // Null fields hash as 0; for example canInstall = TRUE (hash 1231) with no retry time
        // gives 31 * 1231 + 0 = 38161.
        int result = canInstall == null ? 0 : canInstall.hashCode();
        result = 31 * result + (nextRetryUtc == null ? 0 : nextRetryUtc.hashCode());
        return result;
    }//end hashCode.

    @Override
    public String toString()
    {
        return "CanInstallResponse(canInstall=" + canInstall + ", nextRetryUtc=" + nextRetryUtc + ")";
    }//end toString.

    /**
     * Used by the serializer; {@code seen} flags the elements that were read.
     */
    public CanInstallResponse(int seen, Boolean canInstall, Instant nextRetryUtc, SerializationConstructorMarker marker)
    {
        // A missing element and an explicit null both end as null here; a clear bit discards the
        // passed argument even when it is non-null.
        if ((seen & 1) == 0)
        {
            this.canInstall = null;
        }
        else
        {
            this.canInstall = canInstall;
        }
        if ((seen & 2) == 0)
        {
            this.nextRetryUtc = null;
            return;
        }
        this.nextRetryUtc = nextRetryUtc;
    }//end constructor.

    public CanInstallResponse(Boolean canInstall, Instant nextRetryUtc)
    {
        this.canInstall = canInstall;
        this.nextRetryUtc = nextRetryUtc;
    }//end constructor.

    /**
     * The arguments flagged in {@code mask} are replaced by their default, null.
     */
    public CanInstallResponse(Boolean canInstall, Instant nextRetryUtc, int mask, DefaultConstructorMarker marker)
    {
        // For example mask 2 keeps canInstall and turns nextRetryUtc into null.
        this((mask & 1) != 0 ? null : canInstall, (mask & 2) != 0 ? null : nextRetryUtc);
    }//end constructor.

    public static final class CanInstallResponseSerializer implements GeneratedSerializer<CanInstallResponse>
    {
        public static final CanInstallResponseSerializer INSTANCE = new CanInstallResponseSerializer();
        private static final SerialDescriptor descriptor;

        static
        {
            // INSTANCE is initialised on the line above, so it already exists when passed as the
            // descriptor's owner; 2 is the element count, and both elements are then flagged
            // optional.
            PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.CanInstallResponse", INSTANCE, 2);
            serialDescriptor.addElement("canInstall", true);
            serialDescriptor.addElement("nextRetryUtc", true);
            descriptor = serialDescriptor;
        }

        private CanInstallResponseSerializer()
        {
        }

        @Override
        public final CanInstallResponse deserialize(Decoder decoder)
        {
            SerialDescriptor descriptor = CanInstallResponseSerializer.descriptor;
            CompositeDecoder dec = decoder.beginStructure(descriptor);
            Boolean canInstall = null;
            Instant nextRetryUtc = null;
            int bitMask = 0;

            // In sequential mode the format supplies the elements in descriptor order, so each is
            // read once and the mask is set to 0x3 as if both were seen.
            if (dec.decodeSequentially())
            {
                canInstall = dec.decodeNullableSerializableElement(descriptor, 0, BooleanSerializer.INSTANCE, null);
                nextRetryUtc = dec.decodeNullableSerializableElement(descriptor, 1, InstantIso8601Serializer.INSTANCE, null);
                bitMask = 0x3;
            }
            else
            {
                loop:
                while (true)
                {
                    // Elements may arrive in any order or not at all; the loop ends on
                    // DECODE_DONE, and an index other than 0 or 1 aborts with
                    // UnknownFieldException.
                    int index = dec.decodeElementIndex(descriptor);
                    switch (index)
                    {
                        case CompositeDecoder.DECODE_DONE:
                            break loop;
                        case 0x0:
                            canInstall = dec.decodeNullableSerializableElement(descriptor, 0, BooleanSerializer.INSTANCE, canInstall);
                            // Bit 0x1 tells the constructor that canInstall was present, so its
                            // decoded value is kept.
                            bitMask = bitMask | 0x1;
                            break;
                        case 0x1:
                            nextRetryUtc = dec.decodeNullableSerializableElement(descriptor, 1, InstantIso8601Serializer.INSTANCE, nextRetryUtc);
                            bitMask = bitMask | 0x2;
                            break;
                        default:
                            throw new UnknownFieldException(index);
                    }//End switch.
                }//end while.
            }//end if/else.

            // The structure is closed only after every element has been consumed and before the
            // object is built.
            dec.endStructure(descriptor);
            return new CanInstallResponse(bitMask, canInstall, nextRetryUtc, null);
        }//End deserialize.

        @Override
        public final void serialize(Encoder encoder, CanInstallResponse value)
        {
            SerialDescriptor descriptor = CanInstallResponseSerializer.descriptor;
            CompositeEncoder enc = encoder.beginStructure(descriptor);
            CanInstallResponse.writeSelf(value, enc, descriptor);
            enc.endStructure(descriptor);
        }//End serialize.

        @Override
        public final KSerializer<?>[] childSerializers()
        {
            // Both elements are wrapped as nullable, matching the nullable encode and decode calls
            // above.
            return new KSerializer[]{
                BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE),
                BuiltinSerializersKt.getNullable(InstantIso8601Serializer.INSTANCE)
            };
        }//End childSerializers.

        @Override
        public final SerialDescriptor getDescriptor()
        {
            return descriptor;
        }
    }//End CanInstallResponseSerializer.

    public static final class Companion
    {
        private Companion()
        {
        }

        public final KSerializer<CanInstallResponse> serializer()
        {
            // Returns the same singleton on every call.
            return CanInstallResponseSerializer.INSTANCE;
        }

        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }//End Companion.
}//end CanInstallResponse.
