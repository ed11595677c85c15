/*
 * Describes a file to download: URL, file name, optional size and checksum, a checksum algorithm
 * and two optional flags, and converts it to and from kotlinx.serialization formats. The nested
 * serializer decodes the seven elements into locals, sets one bit per element seen, and hands the
 * mask to the marker constructor. That constructor throws a missing-field error unless the URL,
 * file name and algorithm bits are all set, and nulls any optional element not seen. Encoding runs
 * serialize, which opens a structure and calls writeSelf to write the required elements and each
 * optional one that is non-null or wanted as a default. The algorithm's enum serializer sits in a
 * shared static array indexed by element position, used on both paths.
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
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

public final class DownloadInfo
{
    /**
     * Shared Companion whose serializer() returns the single serializer instance.
     */
    public static final Companion Companion = new Companion(null);

    // Only the enum element needs a serializer of its own.
    private static final KSerializer<Object>[] elementSerializers = new KSerializer[]{null, null, null, null,
            EnumsKt.createSimpleEnumSerializer("com.lanraria.online.shared.updater.data.ChecksumAlogrithmType", ChecksumAlgorithm.values()), null, null};
    /**
     * Element indexes follow field order, downloadUrl at 0 through ignoreCertificateErrors at 6,
     * and bit 1 << index in the seen mask marks each one.
     */
    private final String downloadUrl;
    private final String downloadFileName;
    private final Long sizeInBytes;
    private final String checksum;
    private final ChecksumAlgorithm checksumAlgorithm;
    private Boolean authenticationRequired;
    private Boolean ignoreCertificateErrors;

    /**
     * Used by the serializer; {@code seen} flags the elements that were read.
     * downloadUrl, downloadFileName and checksumAlgorithm are required.
     */
    public DownloadInfo(int seen, String downloadUrl, String downloadFileName, Long sizeInBytes, String checksum, ChecksumAlgorithm checksumAlgorithm, Boolean authenticationRequired, Boolean ignoreCertificateErrors, SerializationConstructorMarker marker)
    {
        // 0x13 is 19, the bits for elements 0, 1 and 4; for example seen = 0x17 masks to 0x13 and
        // passes, while seen = 0x03 masks to 0x03 and throws a missing-field exception built from
        // the mask and the descriptor.
        if (19 != (seen & 0x13))
        {
            PluginExceptionsKt.throwMissingFieldException(seen, 19, DownloadInfoSerializer.INSTANCE.getDescriptor());
        }
        // Required elements are stored without a bit check, since reaching this point means their
        // bits were set.
        this.downloadUrl = downloadUrl;
        this.downloadFileName = downloadFileName;
        // An optional element whose bit is clear becomes null whatever argument was passed.
        if ((seen & 4) == 0)
        {
            this.sizeInBytes = null;
        }
        else
        {
            this.sizeInBytes = sizeInBytes;
        }
        if ((seen & 8) == 0)
        {
            this.checksum = null;
        }
        else
        {
            this.checksum = checksum;
        }
        this.checksumAlgorithm = checksumAlgorithm;
        if ((seen & 0x20) == 0)
        {
            this.authenticationRequired = null;
        }
        else
        {
            this.authenticationRequired = authenticationRequired;
        }
        if ((seen & 0x40) == 0)
        {
            this.ignoreCertificateErrors = null;
            return;
        }
        this.ignoreCertificateErrors = ignoreCertificateErrors;
    }//end constructor.

    /**
     * Hands out the shared array itself rather than a copy; callers index it by element position,
     * and only index 4 is non-null.
     */
    public static final KSerializer[] childSerializers()
    {
        return elementSerializers;
    }

    /**
     * Writes the elements of {@code self}; optional nulls are skipped unless
     * the format asks for default values.
     */
    public static final void writeSelf(DownloadInfo self, CompositeEncoder output, SerialDescriptor serialDesc)
    {
        // Index 4 of this array supplies the enum serializer used for checksumAlgorithm below.
        KSerializer<Object>[] serializers = elementSerializers;
        // Elements 0, 1 and 4 are written unconditionally, so they must be non-null when this
        // runs.
        output.encodeStringElement(serialDesc, 0, self.downloadUrl);
        output.encodeStringElement(serialDesc, 1, self.downloadFileName);
        // Optional elements are skipped when null unless the format wants defaults; the
        // constructor's null default makes the skip lossless on decode.
        if (output.shouldEncodeElementDefault(serialDesc, 2) || self.sizeInBytes != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 2, LongSerializer.INSTANCE, self.sizeInBytes);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 3) || self.checksum != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 3, StringSerializer.INSTANCE, self.checksum);
        }
        output.encodeSerializableElement(serialDesc, 4, serializers[4], self.checksumAlgorithm);
        if (output.shouldEncodeElementDefault(serialDesc, 5) || self.authenticationRequired != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 5, BooleanSerializer.INSTANCE, self.authenticationRequired);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 6) || self.ignoreCertificateErrors != null)
        {
            output.encodeNullableSerializableElement(serialDesc, 6, BooleanSerializer.INSTANCE, self.ignoreCertificateErrors);
        }
    }//end writeSelf.

    public final Boolean getAuthenticationRequired()
    {
        return authenticationRequired;
    }

    public final String getChecksum()
    {
        return checksum;
    }

    public final ChecksumAlgorithm getChecksumAlgorithm()
    {
        return checksumAlgorithm;
    }

    public final String getDownloadFileName()
    {
        return downloadFileName;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof DownloadInfo))
        {
            return false;
        }

        DownloadInfo that = (DownloadInfo) other;

        // Compares all seven fields in element order; the enum field is compared by identity,
        // since each constant has one instance.
        if (!Objects.equals(downloadUrl, that.downloadUrl))
        {
            return false;
        }

        if (!Objects.equals(downloadFileName, that.downloadFileName))
        {
            return false;
        }

        if (!Objects.equals(sizeInBytes, that.sizeInBytes))
        {
            return false;
        }

        if (!Objects.equals(checksum, that.checksum))
        {
            return false;
        }

        if (checksumAlgorithm != that.checksumAlgorithm)
        {
            return false;
        }

        if (!Objects.equals(authenticationRequired, that.authenticationRequired))
        {
            return false;
        }

        if (!Objects.equals(ignoreCertificateErrors, that.ignoreCertificateErrors))
        {
            return false;
        }

        return true;
    }//end equals.

    public final String getDownloadUrl()
    {
        return downloadUrl;
    }

    public final Boolean getIgnoreCertificateErrors()
    {
        return ignoreCertificateErrors;
    }

    public final Long getSizeInBytes()
    {
        return sizeInBytes;
    }

    @Override
    public int hashCode()
    {
        // The three required fields are hashed without null checks and the four optional ones
        // count as 0 when null, each step multiplying the running result by 31.
        int result = downloadUrl.hashCode();

        result = 31 * result + downloadFileName.hashCode();

        result = 31 * result + (sizeInBytes == null ? 0 : sizeInBytes.hashCode());

        result = 31 * result + (checksum == null ? 0 : checksum.hashCode());

        result = 31 * result + checksumAlgorithm.hashCode();

        result = 31 * result + (authenticationRequired == null ? 0 : authenticationRequired.hashCode());

        result = 31 * result + (ignoreCertificateErrors == null ? 0 : ignoreCertificateErrors.hashCode());

        return result;
    }//end hashCode.

    @Override
    public String toString()
    {
        return "DownloadInfo(downloadUrl=" + downloadUrl + ", downloadFileName=" + downloadFileName + ", sizeInBytes=" + sizeInBytes + ", checksum=" + checksum
                + ", checksumAlgorithm=" + checksumAlgorithm + ", authenticationRequired=" + authenticationRequired + ", ignoreCertificateErrors=" + ignoreCertificateErrors + ")";
    }//end toString.

    public static final class DownloadInfoSerializer implements GeneratedSerializer<DownloadInfo>
    {
        public static final DownloadInfoSerializer INSTANCE = new DownloadInfoSerializer();
        private static final SerialDescriptor descriptor;

        static
        {
            // Seven elements, flagged optional (true) or required (false); elements 0, 1 and 4 are
            // the required ones that the constructor's 0x13 check enforces.
            PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.DownloadInfo", INSTANCE, 7);
            serialDescriptor.addElement("downloadUrl", false);
            serialDescriptor.addElement("downloadFileName", false);
            serialDescriptor.addElement("sizeInBytes", true);
            serialDescriptor.addElement("checksum", true);
            serialDescriptor.addElement("checksumAlgorithm", false);
            serialDescriptor.addElement("authenticationRequired", true);
            serialDescriptor.addElement("ignoreCertificateErrors", true);
            descriptor = serialDescriptor;
        }

        private DownloadInfoSerializer()
        {
        }

        @Override
        public final DownloadInfo deserialize(Decoder decoder)
        {
            SerialDescriptor descriptor = DownloadInfoSerializer.descriptor;
            CompositeDecoder dec = decoder.beginStructure(descriptor);
            // Fetches the shared array for the enum serializer at index 4; the other entries are
            // not used here.
            KSerializer[] data = DownloadInfo.childSerializers();
            String downloadUrl = null;
            String downloadFileName = null;
            Long sizeInBytes = null;
            String checksum = null;
            ChecksumAlgorithm checksumAlgorithm = null;
            Boolean authenticationRequired = null;
            Boolean ignoreCertificateErrors = null;
            int bitMask0 = 0;

            // Sequential decoding reads all seven elements in order and sets mask 0x7F, all seven
            // bits, so the required-field check passes on this path.
            if (dec.decodeSequentially())
            {
                downloadUrl = dec.decodeStringElement(descriptor, 0);
                downloadFileName = dec.decodeStringElement(descriptor, 1);
                sizeInBytes = dec.decodeNullableSerializableElement(descriptor, 2, LongSerializer.INSTANCE, null);
                checksum = dec.decodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, null);
                checksumAlgorithm = (ChecksumAlgorithm) dec.decodeSerializableElement(descriptor, 4, data[4], null);
                authenticationRequired = dec.decodeNullableSerializableElement(descriptor, 5, BooleanSerializer.INSTANCE, null);
                ignoreCertificateErrors = dec.decodeNullableSerializableElement(descriptor, 6, BooleanSerializer.INSTANCE, null);
                bitMask0 = 0x7F;
            }
            else
            {
                loop:
                while (true)
                {
                    // Out-of-order path: each recognised index decodes its element and ORs in bit
                    // 1 << index; DECODE_DONE ends the loop and any other index throws
                    // UnknownFieldException.
                    int index = dec.decodeElementIndex(descriptor);
                    switch (index)
                    {
                        case CompositeDecoder.DECODE_DONE:
                            break loop;

                        case 0x0:
                            downloadUrl = dec.decodeStringElement(descriptor, 0);
                            bitMask0 = bitMask0 | 0x1;
                            break;
                        case 0x1:
                            downloadFileName = dec.decodeStringElement(descriptor, 1);
                            bitMask0 = bitMask0 | 0x2;
                            break;
                        case 0x2:
                            sizeInBytes = dec.decodeNullableSerializableElement(descriptor, 2, LongSerializer.INSTANCE, sizeInBytes);
                            bitMask0 = bitMask0 | 0x4;
                            break;
                        case 0x3:
                            checksum = dec.decodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, checksum);
                            bitMask0 = bitMask0 | 0x8;
                            break;
                        case 0x4:
                            // The enum element is non-nullable, so it uses
                            // decodeSerializableElement plus a cast instead of the nullable form.
                            checksumAlgorithm = (ChecksumAlgorithm) dec.decodeSerializableElement(descriptor, 4, data[4], checksumAlgorithm);
                            bitMask0 = bitMask0 | 0x10;
                            break;
                        case 0x5:
                            authenticationRequired = dec.decodeNullableSerializableElement(descriptor, 5, BooleanSerializer.INSTANCE, authenticationRequired);
                            bitMask0 = bitMask0 | 0x20;
                            break;
                        case 0x6:
                            ignoreCertificateErrors = dec.decodeNullableSerializableElement(descriptor, 6, BooleanSerializer.INSTANCE, ignoreCertificateErrors);
                            bitMask0 = bitMask0 | 0x40;
                            break;
                        default:
                            throw new UnknownFieldException(index);
                    }//End switch.
                }//end while.
            }//end if/else.

            dec.endStructure(descriptor);
            // A required element that never arrived leaves its bit clear, so this call throws
            // instead of returning an object with that field missing.
            return new DownloadInfo(bitMask0, downloadUrl, downloadFileName, sizeInBytes, checksum, checksumAlgorithm, authenticationRequired, ignoreCertificateErrors, null);
        }//end deserialize.

        @Override
        public final void serialize(Encoder encoder, DownloadInfo value)
        {
            SerialDescriptor descriptor = DownloadInfoSerializer.descriptor;
            CompositeEncoder enc = encoder.beginStructure(descriptor);
            // writeSelf must run between opening and closing the structure so every element lands
            // inside it.
            DownloadInfo.writeSelf(value, enc, descriptor);
            enc.endStructure(descriptor);
        }//end serialize.

        @Override
        public final KSerializer<?>[] childSerializers()
        {
            // Element 4 reuses the shared enum serializer without a nullable wrapper because
            // checksumAlgorithm is required; the two required strings are plain and the four
            // optional elements are wrapped as nullable.
            KSerializer[] data = DownloadInfo.childSerializers();
            return new KSerializer[]{
                StringSerializer.INSTANCE,
                StringSerializer.INSTANCE,
                BuiltinSerializersKt.getNullable(LongSerializer.INSTANCE),
                BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE),
                data[4],
                BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE),
                BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE)
            };
        }//end childSerializers.

        @Override
        public final SerialDescriptor getDescriptor()
        {
            return descriptor;
        }
    }//End DownloadInfoSerializer.

    public static final class Companion
    {
        private Companion()
        {
        }

        public final KSerializer<DownloadInfo> serializer()
        {
            // Returns the same singleton on every call.
            return DownloadInfoSerializer.INSTANCE;
        }

        /**
         * Public marker constructor used for the static Companion field; it delegates to the
         * private one.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }//End Companion.
}//endDownloadInfo.
