/*
 * Holds one optional retry timeout in minutes and converts it to and from kotlinx.serialization
 * formats. The nested serializer decodes the single element, records in bit 0x1 whether it
 * appeared, and passes that to the marker constructor, which leaves the value null when the bit is
 * clear. serialize opens a structure and lets writeSelf write the value when it is non-null or the
 * format asks for defaults. The Companion returns the one serializer instance.
 */
package updater.data;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

public final class ErrorHandlingInfo
{
    /**
     * Shared Companion built through its public marker constructor, since the no-argument one is
     * private.
     */
    public static final Companion Companion = new Companion(null);
    private final Integer downloadRetryTimeoutInMinutesAfterFailure;

    public ErrorHandlingInfo()
    {
        // Mask 1 sets the only bit, so the delegate replaces the argument with null; the result
        // equals new ErrorHandlingInfo(null).
        this(null, 1, null);
    }//end constructor.

    /**
     * Writes the element of {@code self}; null is skipped unless the format
     * asks for default values.
     */
    public static final void writeSelf(ErrorHandlingInfo self, CompositeEncoder output, SerialDescriptor serialDesc)
    {
        // Because the default is null, skipping a null element still decodes back to an equal
        // object.
        if (output.shouldEncodeElementDefault(serialDesc, 0) || self.downloadRetryTimeoutInMinutesAfterFailure != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 0, IntSerializer.INSTANCE, self.downloadRetryTimeoutInMinutesAfterFailure);
        }
    }//end writeSelf.

    public final Integer getDownloadRetryTimeoutInMinutesAfterFailure()
    {
        return downloadRetryTimeoutInMinutesAfterFailure;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof ErrorHandlingInfo))
        {
            return false;
        }

        ErrorHandlingInfo that = (ErrorHandlingInfo) other;

        // Objects.equals makes two null timeouts equal.
        if (!Objects.equals(downloadRetryTimeoutInMinutesAfterFailure, that.downloadRetryTimeoutInMinutesAfterFailure))
        {
            return false;
        }

        return true;
    }//end equals.

    @Override
    public int hashCode()
    {
        // Null hashes to 0, consistent with equals; otherwise Integer.hashCode returns the value
        // itself, so a timeout of 30 hashes to 30.
        if (downloadRetryTimeoutInMinutesAfterFailure == null)
        {
            return 0;
        }
        return downloadRetryTimeoutInMinutesAfterFailure.hashCode();
    }//end hashCode.

    @Override
    public String toString()
    {
        return "ErrorHandlingInfo(downloadRetryTimeoutInMinutesAfterFailure=" + downloadRetryTimeoutInMinutesAfterFailure + ")";
    }//end toString.

    /**
     * Used by the serializer; {@code seen} flags the elements that were read.
     */
    public ErrorHandlingInfo(int seen, Integer downloadRetryTimeoutInMinutesAfterFailure, SerializationConstructorMarker marker)
    {
        // With bit 0x1 clear the argument is ignored and the timeout stays null.
        if ((seen & 1) == 0)
        {
            this.downloadRetryTimeoutInMinutesAfterFailure = null;
            return;
        }
        this.downloadRetryTimeoutInMinutesAfterFailure = downloadRetryTimeoutInMinutesAfterFailure;
    }//end constructor.

    public ErrorHandlingInfo(Integer downloadRetryTimeoutInMinutesAfterFailure)
    {
        this.downloadRetryTimeoutInMinutesAfterFailure = downloadRetryTimeoutInMinutesAfterFailure;
    }//end constructor.

    /**
     * The argument is replaced by its default, null, when flagged in {@code mask}.
     */
    public ErrorHandlingInfo(Integer downloadRetryTimeoutInMinutesAfterFailure, int mask, DefaultConstructorMarker marker)
    {
        // For example mask 0 keeps the passed timeout and mask 1 turns it into null.
        this((mask & 1) != 0 ? null : downloadRetryTimeoutInMinutesAfterFailure);
    }//end constructor.

    public static final class ErrorHandlingInfoSerializer implements GeneratedSerializer<ErrorHandlingInfo>
    {
        public static final ErrorHandlingInfoSerializer INSTANCE = new ErrorHandlingInfoSerializer();
        private static final SerialDescriptor descriptor;

        static
        {
            // A one-element descriptor; the element is flagged optional, so its absence raises no
            // missing-field error.
            PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.ErrorHandlingInfo", INSTANCE, 1);
            serialDescriptor.addElement("downloadRetryTimeoutInMinutesAfterFailure", true);
            descriptor = serialDescriptor;
        }

        private ErrorHandlingInfoSerializer()
        {
        }

        @Override
        public final ErrorHandlingInfo deserialize(Decoder decoder)
        {
            SerialDescriptor descriptor = ErrorHandlingInfoSerializer.descriptor;
            CompositeDecoder dec = decoder.beginStructure(descriptor);
            Integer downloadRetryTimeoutInMinutesAfterFailure = null;
            int bitMask = 0;

            // Sequential mode reads the only element directly and marks it seen with 0x1.
            if (dec.decodeSequentially())
            {
                downloadRetryTimeoutInMinutesAfterFailure = dec.decodeNullableSerializableElement(descriptor, 0, IntSerializer.INSTANCE, null);
                bitMask = 0x1;
            }
            else
            {
                loop:
                while (true)
                {
                    // Loops until DECODE_DONE; index 0 decodes the timeout and sets bit 0x1, and
                    // any other index throws UnknownFieldException.
                    int index = dec.decodeElementIndex(descriptor);
                    switch (index)
                    {
                        case CompositeDecoder.DECODE_DONE:
                            break loop;
                        case 0x0:
                            downloadRetryTimeoutInMinutesAfterFailure = dec.decodeNullableSerializableElement(descriptor, 0, IntSerializer.INSTANCE, downloadRetryTimeoutInMinutesAfterFailure);
                            bitMask = bitMask | 0x1;
                            break;
                        default:
                            throw new UnknownFieldException(index);
                    }//End switch.
                }//end while.
            }//end if/else.

            // The structure is closed before the object is built from the mask.
            dec.endStructure(descriptor);
            return new ErrorHandlingInfo(bitMask, downloadRetryTimeoutInMinutesAfterFailure, null);
        }//end deserialize.

        @Override
        public final void serialize(Encoder encoder, ErrorHandlingInfo value)
        {
            SerialDescriptor descriptor = ErrorHandlingInfoSerializer.descriptor;
            // The structure is opened, filled by writeSelf, then closed, in the order the encoder
            // expects.
            CompositeEncoder enc = encoder.beginStructure(descriptor);
            ErrorHandlingInfo.writeSelf(value, enc, descriptor);
            enc.endStructure(descriptor);
        }//end serialize.

        @Override
        public final KSerializer<?>[] childSerializers()
        {
            // The single element is wrapped as nullable, matching the nullable encode and decode
            // calls.
            return new KSerializer[]{
                BuiltinSerializersKt.getNullable(IntSerializer.INSTANCE)
            };
        }//end childSerializers.

        @Override
        public final SerialDescriptor getDescriptor()
        {
            return descriptor;
        }
    }//End ErrorHandlingInfoSerializer.

    public static final class Companion
    {
        private Companion()
        {
        }

        public final KSerializer<ErrorHandlingInfo> serializer()
        {
            // Returns the same singleton on every call.
            return ErrorHandlingInfoSerializer.INSTANCE;
        }

        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }//End Companion.
}//end ErrorHandlingInfo.
