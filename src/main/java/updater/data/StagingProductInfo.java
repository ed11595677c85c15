/*
 * Holds one product's staged update: fixed details set at construction (id, names, versions,
 * earliest start times, installer, downloads, prerequisites, error handling) and progress state
 * that callers change through setters (failure count, next start times, installed, downloaded,
 * aborted and failed flags). Objects come from the public constructor, which rejects null for six
 * required values, or from kotlinx.serialization through the nested Serializer. Its deserialize
 * collects element values and a bitmask of the elements read, then hands both to the serialization
 * constructor, which enforces required elements. Encoding runs from Serializer.serialize into
 * writeSelf. Element indexes 0 to 17 are shared by the descriptor, writeSelf, deserialize,
 * childSerializers and the serializers array, so all of them must change together.
 */
package updater.data;

import kotlinx.datetime.Instant;
import kotlinx.datetime.serializers.InstantIso8601Serializer;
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
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

public final class StagingProductInfo {

    /**
     * Single companion whose serializer() hands out the shared Serializer instance; it is built
     * through the marker constructor with a null argument.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Per-element serializers indexed like the descriptor. Only slot 8 (list of DownloadInfo) and
     * slot 9 (list of PrerequisiteInfo) are filled; the other slots stay null because writeSelf,
     * deserialize and childSerializers name those serializers directly. The array has 18 slots,
     * one per property, so moving a list property means moving its entry too.
     */
    private static final KSerializer<Object>[] serializers = new KSerializer[]{null, null, null, null, null, null, null, null, new ArrayListSerializer(DownloadInfo.DownloadInfoSerializer.INSTANCE), new ArrayListSerializer(PrerequisiteInfo.Serializer.INSTANCE), null, null, null, null, null, null, null, null};
    /**
     * id through errorHandling never change after construction; id, productName, targetVersion and
     * installedPackageName must be non-null, while the other fields in this group may be null.
     */
    private final String id;
    private final String productName;
    private final String targetVersion;
    private final String minVersion;
    private final Instant minInstallationStartUtc;
    private final Instant minDownloadStartUtc;
    private final String installedPackageName;
    private final InstallerInfo installer;
    private final List<DownloadInfo> downloads;
    private final List<PrerequisiteInfo> prerequisites;
    private final ErrorHandlingInfo errorHandling;

    /**
     * Progress fields that setters change after construction; they still take part in equals,
     * hashCode, toString and encoding.
     */
    private int downloadFailureCount;
    /**
     * Kept non-null by the constructor check and by the setter, which hashCode and writeSelf rely
     * on.
     */
    private Instant nextInstallationStartUtc;
    private Instant nextDownloadStartUtc;
    private boolean isInstalled;
    private boolean isDownloaded;
    /**
     * isAborted and isFailed are the only optional serialized elements; when they are absent from
     * input they become false.
     */
    private boolean isAborted;
    private boolean isFailed;
    
    
    
    public final int getDownloadFailureCount() {
        return downloadFailureCount;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public final List<DownloadInfo> getDownloads() {
        return downloads;
    }

    public final ErrorHandlingInfo getErrorHandling() {
        return errorHandling;
    }

    public final String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StagingProductInfo)) {
            return false;
        }
        StagingProductInfo other = (StagingProductInfo) o;
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(productName, other.productName)) {
            return false;
        }
        if (!Intrinsics.areEqual(targetVersion, other.targetVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(minVersion, other.minVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(minInstallationStartUtc, other.minInstallationStartUtc)) {
            return false;
        }
        if (!Intrinsics.areEqual(minDownloadStartUtc, other.minDownloadStartUtc)) {
            return false;
        }
        if (!Intrinsics.areEqual(installedPackageName, other.installedPackageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(installer, other.installer)) {
            return false;
        }
        if (!Intrinsics.areEqual(downloads, other.downloads)) {
            return false;
        }
        if (!Intrinsics.areEqual(prerequisites, other.prerequisites)) {
            return false;
        }
        if (!Intrinsics.areEqual(errorHandling, other.errorHandling)) {
            return false;
        }
        if (downloadFailureCount != other.downloadFailureCount) {
            return false;
        }
        if (!Intrinsics.areEqual(nextInstallationStartUtc, other.nextInstallationStartUtc)) {
            return false;
        }
        if (!Intrinsics.areEqual(nextDownloadStartUtc, other.nextDownloadStartUtc)) {
            return false;
        }
        if (isInstalled != other.isInstalled) {
            return false;
        }
        if (isDownloaded != other.isDownloaded) {
            return false;
        }
        if (isAborted != other.isAborted) {
            return false;
        }
        return isFailed == other.isFailed;
    }




    public final String getInstalledPackageName() {
        return installedPackageName;
    }

    public final InstallerInfo getInstaller() {
        return installer;
    }

    public final String getMinVersion() {
        return minVersion;
    }


    @Override
    public int hashCode() {
        int hash = ((((id.hashCode() * 31) + productName.hashCode()) * 31) + targetVersion.hashCode()) * 31;
        // minVersion, both minimum instants, installer, both lists and errorHandling may be null
        // and add 0 in that case.
        String str = minVersion;
        int hash2 = (hash + (str == null ? 0 : str.hashCode())) * 31;
        
        Instant instant = minInstallationStartUtc;
        int hash3 = (hash2 + (instant == null ? 0 : instant.hashCode())) * 31;

        Instant instant2 = minDownloadStartUtc;
        // installedPackageName is hashed without a null test; the public constructor check, or the
        // required-element mask on the decode path, keeps it present.
        int hash4 = ((((hash3 + (instant2 == null ? 0 : instant2.hashCode())) * 31) + installedPackageName.hashCode()) * 31);
        InstallerInfo installerInfo = installer;
        int hash4b = (hash4 + (installerInfo == null ? 0 : installerInfo.hashCode())) * 31;
        List<DownloadInfo> list = downloads;
        int hash5 = (hash4b + (list == null ? 0 : list.hashCode())) * 31;
        
        List<PrerequisiteInfo> list2 = prerequisites;
        int hash6 = (hash5 + (list2 == null ? 0 : list2.hashCode())) * 31;
        ErrorHandlingInfo errorHandlingInfo = errorHandling;
        // The next-start instants are hashed directly, which depends on their non-null rule.
        // Integer.hashCode returns the count itself, and Boolean.hashCode gives 1231 for true and
        // 1237 for false. Because these mutable fields take part, the result changes after any
        // setter call.
        return (((((((((((((((hash6 + (errorHandlingInfo != null ? errorHandlingInfo.hashCode() : 0)) * 31) + Integer.hashCode(downloadFailureCount)) * 31) +
         nextInstallationStartUtc.hashCode()) * 31) + 
         nextDownloadStartUtc.hashCode()) * 31) + 
         Boolean.hashCode(isInstalled)) * 31) + 
         Boolean.hashCode(isDownloaded)) * 31) + 
         Boolean.hashCode(isAborted)) * 31) + 
         Boolean.hashCode(isFailed));
    }


    public final Instant getNextDownloadStartUtc() {
        return nextDownloadStartUtc;
    }

    public final Instant getNextInstallationStartUtc() {
        return nextInstallationStartUtc;
    }

    public final List<PrerequisiteInfo> getPrerequisites() {
        return prerequisites;
    }

    public final String getProductName() {
        return productName;
    }

    public final String getTargetVersion() {
        return targetVersion;
    }



    public final boolean isAborted() {
        return isAborted;
    }



    public final boolean isDownloaded() {
        return isDownloaded;
    }



    public final boolean isFailed() {
        return isFailed;
    }



    public final boolean isInstalled() {
        return isInstalled;
    }

    /**
     * Setting true makes writeSelf emit isAborted even when the format leaves out default values.
     */
    public final void setAborted(boolean aborted) {
        this.isAborted = aborted;
    }
    /**
     * Stores any int as given, with no range check, so zero and negative values are kept
     * unchanged.
     */
    public final void setDownloadFailureCount(int downloadFailureCount) {
        this.downloadFailureCount = downloadFailureCount;
    }

    public final void setDownloaded(boolean downloaded) {
        this.isDownloaded = downloaded;
    }

    @Override
    public String toString() {
        // Prints all 18 properties in declaration order; null fields print as "null", and the
        // lists and nested objects use their own toString.
        return "StagingProductInfo(id=" + id + ", productName=" + productName + ", targetVersion=" + targetVersion + ", minVersion=" + minVersion + ", minInstallationStartUtc=" +
         minInstallationStartUtc + ", minDownloadStartUtc=" + minDownloadStartUtc + ", installedPackageName=" + installedPackageName + ", installer=" + installer + ", downloads=" + downloads +
         ", prerequisites=" + prerequisites + ", errorHandling=" + errorHandling + ", downloadFailureCount=" + downloadFailureCount + ", nextInstallationStartUtc=" + nextInstallationStartUtc + 
         ", nextDownloadStartUtc=" + nextDownloadStartUtc + ", isInstalled=" + isInstalled + ", isDownloaded=" + isDownloaded + ", isAborted=" + isAborted + ", isFailed=" + isFailed + ")";
    }

    /**
     * Setting true makes writeSelf emit isFailed even when the format leaves out default values.
     */
    public final void setFailed(boolean failed) {
        this.isFailed = failed;
    }


    public final void setInstalled(boolean installed) {
        this.isInstalled = installed;
    }

    /**
     * Rejects null through checkNotNullParameter, whose message uses the name "<set-?>". This
     * keeps the non-null rule that hashCode and the non-null encoding at index 13 depend on.
     */
    public final void setNextDownloadStartUtc(Instant instant) {
        Intrinsics.checkNotNullParameter(instant, "<set-?>");
        this.nextDownloadStartUtc = instant;
    }

    /**
     * Same null rejection as setNextDownloadStartUtc, here guarding the value encoded at index 12.
     */
    public final void setNextInstallationStartUtc(Instant instant) {
        Intrinsics.checkNotNullParameter(instant, "<set-?>");
        this.nextInstallationStartUtc = instant;
    }

    // Used by the generated serializer; bit n of seen is set when property n was decoded.
    public StagingProductInfo(int seen, String id, String productName, String targetVersion, String minVersion, Instant minInstallationStartUtc, Instant minDownloadStartUtc, String installedPackageName, InstallerInfo installer, List downloads, List prerequisites, ErrorHandlingInfo errorHandling, int downloadFailureCount, Instant nextInstallationStartUtc, Instant nextDownloadStartUtc, boolean isInstalled, boolean isDownloaded, boolean isAborted, boolean isFailed, SerializationConstructorMarker serializationConstructorMarker) {
        // 65535 covers bits 0 to 15, the sixteen required elements. Any missing one, even the
        // nullable minVersion, makes throwMissingFieldException report against the descriptor.
        // Example: input without targetVersion leaves bit 2 (value 4) clear, so seen & 65535 is
        // 65531 and construction fails.
        if (65535 != (seen & 65535)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 65535, StagingProductInfo.Serializer.INSTANCE.getDescriptor());
        }
        // Values are stored without the public constructor's null checks; the mask check above is
        // what ensures each required element was read.
        this.id = id;
        this.productName = productName;
        this.targetVersion = targetVersion;
        this.minVersion = minVersion;
        this.minInstallationStartUtc = minInstallationStartUtc;
        this.minDownloadStartUtc = minDownloadStartUtc;
        this.installedPackageName = installedPackageName;
        this.installer = installer;
        this.downloads = downloads;
        this.prerequisites = prerequisites;
        this.errorHandling = errorHandling;
        this.downloadFailureCount = downloadFailureCount;
        this.nextInstallationStartUtc = nextInstallationStartUtc;
        this.nextDownloadStartUtc = nextDownloadStartUtc;
        this.isInstalled = isInstalled;
        this.isDownloaded = isDownloaded;
        // Bit 16 (65536) marks isAborted as read. When the bit is clear, the field takes its
        // default false instead of the passed value.
        if ((seen & 65536) == 0) {
            this.isAborted = false;
        } else {
            this.isAborted = isAborted;
        }
        // Bit 17 (131072) plays the same role for isFailed.
        if ((seen & 131072) == 0) {
            this.isFailed = false;
        } else {
            this.isFailed = isFailed;
        }
    }
    /**
     * Shared array access used by deserialize and childSerializers, so all paths use the same list
     * serializer instances.
     */
    public static final KSerializer[] getSerializers() {
        return serializers;
    }






    // isAborted and isFailed are written only when set or when the format asks for default values.
    public static final void writeSelf(StagingProductInfo self, CompositeEncoder output, SerialDescriptor serialDesc) {
        // Writes elements strictly by index from 0 to 17, matching the descriptor. Strings that
        // cannot be null use encodeStringElement, and nullable values go through
        // encodeNullableSerializableElement so that a null is written as null rather than skipped.
        output.encodeStringElement(serialDesc, 0, self.id);
        output.encodeStringElement(serialDesc, 1, self.productName);
        output.encodeStringElement(serialDesc, 2, self.targetVersion);
        output.encodeNullableSerializableElement(serialDesc, 3, StringSerializer.INSTANCE, self.minVersion);
        
        // InstantIso8601Serializer.INSTANCE is the serializer used for every Instant property, at indexes 4, 5, 12 and 13.
        InstantIso8601Serializer instantSerializer = InstantIso8601Serializer.INSTANCE;
        output.encodeNullableSerializableElement(serialDesc, 4, instantSerializer, self.minInstallationStartUtc);
        output.encodeNullableSerializableElement(serialDesc, 5, instantSerializer, self.minDownloadStartUtc);
        output.encodeStringElement(serialDesc, 6, self.installedPackageName);
        output.encodeNullableSerializableElement(serialDesc, 7, InstallerInfo.Serializer.INSTANCE, self.installer);
        // Indexes 8 and 9 take their list serializers from the shared array, the same objects that
        // deserialize reads with.
        output.encodeNullableSerializableElement(serialDesc, 8, serializers[8], self.downloads);
        output.encodeNullableSerializableElement(serialDesc, 9, serializers[9], self.prerequisites);
        output.encodeNullableSerializableElement(serialDesc, 10, ErrorHandlingInfo.ErrorHandlingInfoSerializer.INSTANCE, self.errorHandling);
        // The failure count is always written, including when it is 0.
        output.encodeIntElement(serialDesc, 11, self.downloadFailureCount);

        // Both next-start instants use the non-null encode call, relying on the non-null rule that
        // the constructor and setters keep.
        output.encodeSerializableElement(serialDesc, 12, instantSerializer, self.nextInstallationStartUtc);
        output.encodeSerializableElement(serialDesc, 13, instantSerializer, self.nextDownloadStartUtc);
        output.encodeBooleanElement(serialDesc, 14, self.isInstalled);
        output.encodeBooleanElement(serialDesc, 15, self.isDownloaded);

        // Example: when isAborted is false and the format skips defaults, nothing is written at
        // index 16. Decoding then leaves bit 16 clear, so the serialization constructor restores
        // false.
        if (output.shouldEncodeElementDefault(serialDesc, 16) || self.isAborted) {
            output.encodeBooleanElement(serialDesc, 16, self.isAborted);
        }

        if (output.shouldEncodeElementDefault(serialDesc, 17) || self.isFailed) {
            output.encodeBooleanElement(serialDesc, 17, self.isFailed);
        }
    }

    /**
     * One shared serializer; its descriptor is built once in the static block and reused by every
     * call.
     */
    public static final class Serializer implements GeneratedSerializer<StagingProductInfo> {
        public static final StagingProductInfo.Serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        static  {
            Serializer serializer = new Serializer();
            INSTANCE = serializer;
            // Takes the serial name and an element count of 18. The order of the addElement calls
            // assigns indexes 0 to 17, and the boolean marks an element optional. Only isAborted
            // and isFailed are optional, which matches the bits 16 and 17 that the serialization
            // constructor defaults.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.StagingProductInfo", serializer, 18);
            pluginGeneratedSerialDescriptor.addElement("id", false);
            pluginGeneratedSerialDescriptor.addElement("productName", false);
            pluginGeneratedSerialDescriptor.addElement("targetVersion", false);
            pluginGeneratedSerialDescriptor.addElement("minVersion", false);
            pluginGeneratedSerialDescriptor.addElement("minInstallationStartUtc", false);
            pluginGeneratedSerialDescriptor.addElement("minDownloadStartUtc", false);
            pluginGeneratedSerialDescriptor.addElement("installedPackageName", false);
            pluginGeneratedSerialDescriptor.addElement("installer", false);
            pluginGeneratedSerialDescriptor.addElement("downloads", false);
            pluginGeneratedSerialDescriptor.addElement("prerequisites", false);
            pluginGeneratedSerialDescriptor.addElement("errorHandling", false);
            pluginGeneratedSerialDescriptor.addElement("downloadFailureCount", false);
            pluginGeneratedSerialDescriptor.addElement("nextInstallationStartUtc", false);
            pluginGeneratedSerialDescriptor.addElement("nextDownloadStartUtc", false);
            pluginGeneratedSerialDescriptor.addElement("isInstalled", false);
            pluginGeneratedSerialDescriptor.addElement("isDownloaded", false);
            pluginGeneratedSerialDescriptor.addElement("isAborted", true);
            pluginGeneratedSerialDescriptor.addElement("isFailed", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        private Serializer() {
        }

        @Override
        public final StagingProductInfo deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder dec = decoder.beginStructure(serialDescriptor);
            KSerializer[] serializers = StagingProductInfo.getSerializers();
            String id;
            String productName;
            String targetVersion;
            String minVersion;
            Instant minInstallationStartUtc;
            Instant minDownloadStartUtc;
            String installedPackageName;
            InstallerInfo installer;
            List downloads;
            List prerequisites;
            ErrorHandlingInfo errorHandling;
            int downloadFailureCount;
            Instant nextInstallationStartUtc;
            Instant nextDownloadStartUtc;
            boolean isInstalled;
            boolean isDownloaded;
            boolean isAborted;
            boolean isFailed;
            int seen;
            // The decoder chooses sequential mode. All 18 elements are read in index order, so
            // seen becomes 262143, which is 2^18 - 1 with bits 0 to 17 all set.
            if (dec.decodeSequentially()) {
                id = dec.decodeStringElement(serialDescriptor, 0);
                productName = dec.decodeStringElement(serialDescriptor, 1);
                targetVersion = dec.decodeStringElement(serialDescriptor, 2);
                minVersion = dec.decodeNullableSerializableElement(serialDescriptor, 3, StringSerializer.INSTANCE, null);
                InstantIso8601Serializer instantSerializer = InstantIso8601Serializer.INSTANCE;
                minInstallationStartUtc = dec.decodeNullableSerializableElement(serialDescriptor, 4, instantSerializer, null);
                minDownloadStartUtc = dec.decodeNullableSerializableElement(serialDescriptor, 5, instantSerializer, null);
                installedPackageName = dec.decodeStringElement(serialDescriptor, 6);
                installer = dec.decodeNullableSerializableElement(serialDescriptor, 7, InstallerInfo.Serializer.INSTANCE, null);
                downloads = (List) dec.decodeNullableSerializableElement(serialDescriptor, 8, serializers[8], null);
                prerequisites = (List) dec.decodeNullableSerializableElement(serialDescriptor, 9, serializers[9], null);
                errorHandling = dec.decodeNullableSerializableElement(serialDescriptor, 10, ErrorHandlingInfo.ErrorHandlingInfoSerializer.INSTANCE, null);
                downloadFailureCount = dec.decodeIntElement(serialDescriptor, 11);
                nextInstallationStartUtc = dec.decodeSerializableElement(serialDescriptor, 12, instantSerializer, null);
                nextDownloadStartUtc = dec.decodeSerializableElement(serialDescriptor, 13, instantSerializer, null);
                isInstalled = dec.decodeBooleanElement(serialDescriptor, 14);
                isDownloaded = dec.decodeBooleanElement(serialDescriptor, 15);
                isAborted = dec.decodeBooleanElement(serialDescriptor, 16);
                isFailed = dec.decodeBooleanElement(serialDescriptor, 17);
                seen = 262143;
            } else {
                // Locals start at null, false or 0 so that elements absent from the input reach
                // the constructor with these values. Required ones then fail the mask check, while
                // the optional flags keep false.
                isFailed = false;
                isInstalled = false;
                downloadFailureCount = 0;
                isDownloaded = false;
                boolean readMore = true;
                downloads = null;
                nextDownloadStartUtc = null;
                minInstallationStartUtc = null;
                nextInstallationStartUtc = null;
                errorHandling = null;
                prerequisites = null;
                installer = null;
                minDownloadStartUtc = null;
                id = null;
                productName = null;
                targetVersion = null;
                installedPackageName = null;
                seen = 0;
                isAborted = false;
                minVersion = null;
                while (readMore) {
                    // decodeElementIndex may return indexes in any order and ends with
                    // DECODE_DONE. Each case stores the value and sets bit 1 << index; for
                    // example, index 11 sets 2048.
                    int index = dec.decodeElementIndex(serialDescriptor);
                    switch (index) {
                        case CompositeDecoder.DECODE_DONE:
                            readMore = false;
                            break;
                        case 0:
                            id = dec.decodeStringElement(serialDescriptor, 0);
                            seen |= 1;
                            break;
                        case 1:
                            productName = dec.decodeStringElement(serialDescriptor, 1);
                            seen |= 2;
                            break;
                        case 2:
                            targetVersion = dec.decodeStringElement(serialDescriptor, 2);
                            seen |= 4;
                            break;
                        case 3:
                            // The value held so far is passed as the previous value. If an index
                            // appears twice, the later read replaces the variable and the bit is
                            // simply set again.
                            minVersion = dec.decodeNullableSerializableElement(serialDescriptor, 3, StringSerializer.INSTANCE, minVersion);
                            seen |= 8;
                            break;
                        case 4:
                            minInstallationStartUtc = dec.decodeNullableSerializableElement(serialDescriptor, 4, InstantIso8601Serializer.INSTANCE, minInstallationStartUtc);
                            seen |= 16;
                            break;
                        case 5:
                            minDownloadStartUtc = dec.decodeNullableSerializableElement(serialDescriptor, 5, InstantIso8601Serializer.INSTANCE, minDownloadStartUtc);
                            seen |= 32;
                            break;
                        case 6:
                            installedPackageName = dec.decodeStringElement(serialDescriptor, 6);
                            seen |= 64;
                            break;
                        case 7:
                            installer = dec.decodeNullableSerializableElement(serialDescriptor, 7, InstallerInfo.Serializer.INSTANCE, installer);
                            seen |= 128;
                            break;
                        case 8:
                            downloads = (List) dec.decodeNullableSerializableElement(serialDescriptor, 8, serializers[8], downloads);
                            seen |= 256;
                            break;
                        case 9:
                            prerequisites = (List) dec.decodeNullableSerializableElement(serialDescriptor, 9, serializers[9], prerequisites);
                            seen |= 512;
                            break;
                        case 10:
                            errorHandling = dec.decodeNullableSerializableElement(serialDescriptor, 10, ErrorHandlingInfo.ErrorHandlingInfoSerializer.INSTANCE, errorHandling);
                            seen |= 1024;
                            break;
                        case 11:
                            downloadFailureCount = dec.decodeIntElement(serialDescriptor, 11);
                            seen |= 2048;
                            break;
                        case 12:
                            nextInstallationStartUtc = dec.decodeSerializableElement(serialDescriptor, 12, InstantIso8601Serializer.INSTANCE, nextInstallationStartUtc);
                            seen |= 4096;
                            break;
                        case 13:
                            nextDownloadStartUtc = dec.decodeSerializableElement(serialDescriptor, 13, InstantIso8601Serializer.INSTANCE, nextDownloadStartUtc);
                            seen |= 8192;
                            break;
                        case 14:
                            isInstalled = dec.decodeBooleanElement(serialDescriptor, 14);
                            seen |= 16384;
                            break;
                        case 15:
                            isDownloaded = dec.decodeBooleanElement(serialDescriptor, 15);
                            seen |= 32768;
                            break;
                        case 16:
                            isAborted = dec.decodeBooleanElement(serialDescriptor, 16);
                            seen |= 65536;
                            break;
                        case 17:
                            isFailed = dec.decodeBooleanElement(serialDescriptor, 17);
                            seen |= 131072;
                            break;
                        default:
                            // Any index outside 0 to 17 stops decoding with UnknownFieldException,
                            // carrying that index.
                            throw new UnknownFieldException(index);
                    }
                }
            }
            // Ends the structure before building, so the constructor's missing-field check runs
            // only after the whole object has been consumed.
            dec.endStructure(serialDescriptor);
            return new StagingProductInfo(seen, id, productName, targetVersion, minVersion, minInstallationStartUtc, minDownloadStartUtc, installedPackageName, installer, downloads, prerequisites, errorHandling, downloadFailureCount, nextInstallationStartUtc, nextDownloadStartUtc, isInstalled, isDownloaded, isAborted, isFailed, null);
        }

        @Override
        public final void serialize(Encoder encoder, StagingProductInfo value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder enc = encoder.beginStructure(serialDescriptor);
            StagingProductInfo.writeSelf(value, enc, serialDescriptor);
            enc.endStructure(serialDescriptor);
        }

        @Override
        public final KSerializer<?>[] childSerializers() {
            // Supplies one serializer per element, in index order, for formats that inspect the
            // structure; the two list entries come from the shared array.
            KSerializer[] serializers = StagingProductInfo.getSerializers();
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            KSerializer<?> nullable = BuiltinSerializersKt.getNullable(stringSerializer);
            InstantIso8601Serializer instantSerializer = InstantIso8601Serializer.INSTANCE;
            // Entries must follow property index order. Properties that may be null are wrapped as
            // nullable. The two Instant properties at 12 and 13, and the primitives, are not wrapped.
            return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, nullable, BuiltinSerializersKt.getNullable(instantSerializer), BuiltinSerializersKt.getNullable(instantSerializer), stringSerializer, BuiltinSerializersKt.getNullable(InstallerInfo.Serializer.INSTANCE), BuiltinSerializersKt.getNullable(serializers[8]), BuiltinSerializersKt.getNullable(serializers[9]), BuiltinSerializersKt.getNullable(ErrorHandlingInfo.ErrorHandlingInfoSerializer.INSTANCE), IntSerializer.INSTANCE, instantSerializer, instantSerializer, BooleanSerializer.INSTANCE, BooleanSerializer.INSTANCE, BooleanSerializer.INSTANCE, BooleanSerializer.INSTANCE};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            // Returns the single descriptor built in the static block.
            return descriptor;
        }
    }

    public static final class Companion {
        private Companion() {
        }


        /**
         * Lookup point for callers needing this type's serializer; it always returns the same
         * INSTANCE.
         */
        public final KSerializer<StagingProductInfo> serializer() {
            return StagingProductInfo.Serializer.INSTANCE;
        }

        /**
         * Takes a marker argument it ignores and delegates to the private constructor; the static
         * Companion field is created through it with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Rejects null for id, productName, targetVersion, installedPackageName and both next-start
     * instants; the other reference arguments may be null. Unlike the serialization path,
     * isAborted and isFailed are taken exactly as passed, with no default.
     */
    public StagingProductInfo(String id, String productName, String targetVersion, String minVersion, Instant minInstallationStartUtc, Instant minDownloadStartUtc, String installedPackageName, InstallerInfo installer, List<DownloadInfo> downloads, List<PrerequisiteInfo> prerequisites, ErrorHandlingInfo errorHandling, int downloadFailureCount, Instant nextInstallationStartUtc, Instant nextDownloadStartUtc, boolean isInstalled, boolean isDownloaded, boolean isAborted, boolean isFailed) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(productName, "productName");
        Intrinsics.checkNotNullParameter(targetVersion, "targetVersion");
        Intrinsics.checkNotNullParameter(installedPackageName, "installedPackageName");
        Intrinsics.checkNotNullParameter(nextInstallationStartUtc, "nextInstallationStartUtc");
        Intrinsics.checkNotNullParameter(nextDownloadStartUtc, "nextDownloadStartUtc");
        this.id = id;
        this.productName = productName;
        this.targetVersion = targetVersion;
        this.minVersion = minVersion;
        this.minInstallationStartUtc = minInstallationStartUtc;
        this.minDownloadStartUtc = minDownloadStartUtc;
        this.installedPackageName = installedPackageName;
        this.installer = installer;
        this.downloads = downloads;
        this.prerequisites = prerequisites;
        this.errorHandling = errorHandling;
        // The count is stored as given, so a caller may start it at any value, not only 0.
        this.downloadFailureCount = downloadFailureCount;
        this.nextInstallationStartUtc = nextInstallationStartUtc;
        this.nextDownloadStartUtc = nextDownloadStartUtc;
        this.isInstalled = isInstalled;
        this.isDownloaded = isDownloaded;
        this.isAborted = isAborted;
        this.isFailed = isFailed;
    }
}
