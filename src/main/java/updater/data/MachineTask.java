package updater.data;

import java.util.List;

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
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

/**
 * One task the update server assigns to this machine: a product version to download and install.
 * id identifies the task, productName the product. Read through Serializer.
 */
public final class MachineTask {
    public static final Companion Companion = new Companion();
    private final Object[] values;

    private MachineTask(Object[] values) {
        this.values = values;
    }

    public final String getId() {
        return (String) values[0];
    }

    public final String getProductName() {
        return (String) values[1];
    }

    public final String getVersion() {
        return (String) values[2];
    }

    public final String getMinVersion() {
        return (String) values[3];
    }

    public final Instant getMinInstallationStartUtc() {
        return (Instant) values[4];
    }

    public final Instant getMinDownloadStartUtc() {
        return (Instant) values[5];
    }

    public final String getPackageName() {
        return (String) values[6];
    }

    public final InstallerInfo getInstaller() {
        return (InstallerInfo) values[7];
    }

    @SuppressWarnings("unchecked")
    public final List<DownloadInfo> getDownloads() {
        return (List<DownloadInfo>) values[8];
    }

    @SuppressWarnings("unchecked")
    public final List<PrerequisiteInfo> getPrerequisites() {
        return (List<PrerequisiteInfo>) values[9];
    }

    public final ErrorHandlingInfo getErrorHandling() {
        return (ErrorHandlingInfo) values[10];
    }

    public static final class Companion {
        private Companion() {
        }

        public final KSerializer<MachineTask> serializer() {
            return Serializer.INSTANCE;
        }
    }

    /**
     * Elements 0 to 2 and 6 (id, productName, version, packageName) are required, the rest may be
     * absent or null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final class Serializer implements GeneratedSerializer<MachineTask> {
        private static final int REQUIRED = 0b1000111;
        private static final String[] NAMES = {"id", "productName", "version", "minVersion", "minInstallationStartUtc",
                "minDownloadStartUtc", "packageName", "installer", "downloads", "prerequisites", "errorHandling"};
        public static final Serializer INSTANCE = new Serializer();
        private final KSerializer[] children;
        private final PluginGeneratedSerialDescriptor descriptor;

        private Serializer() {
            StringSerializer string = StringSerializer.INSTANCE;
            KSerializer instant = BuiltinSerializersKt.getNullable(InstantIso8601Serializer.INSTANCE);
            children = new KSerializer[]{string, string, string, BuiltinSerializersKt.getNullable(string), instant, instant, string,
                    BuiltinSerializersKt.getNullable(InstallerInfo.Serializer.INSTANCE),
                    BuiltinSerializersKt.getNullable(new ArrayListSerializer(DownloadInfo.DownloadInfoSerializer.INSTANCE)),
                    BuiltinSerializersKt.getNullable(new ArrayListSerializer(PrerequisiteInfo.Serializer.INSTANCE)),
                    BuiltinSerializersKt.getNullable(ErrorHandlingInfo.ErrorHandlingInfoSerializer.INSTANCE)};
            descriptor = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.MachineTask", this, NAMES.length);
            for (int i = 0; i < NAMES.length; i++) {
                descriptor.addElement(NAMES[i], (REQUIRED & (1 << i)) == 0);
            }
        }

        @Override
        public final KSerializer<?>[] childSerializers() {
            return children;
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final MachineTask deserialize(Decoder decoder) {
            CompositeDecoder input = decoder.beginStructure(descriptor);
            Object[] values = new Object[NAMES.length];
            int seen = 0;
            for (int index = input.decodeElementIndex(descriptor); index != CompositeDecoder.DECODE_DONE; index = input.decodeElementIndex(descriptor)) {
                if (index < 0 || index >= NAMES.length) {
                    throw new UnknownFieldException(index);
                }
                values[index] = input.decodeSerializableElement(descriptor, index, children[index], values[index]);
                seen |= 1 << index;
            }
            input.endStructure(descriptor);
            if ((seen & REQUIRED) != REQUIRED) {
                PluginExceptionsKt.throwMissingFieldException(seen, REQUIRED, descriptor);
            }
            return new MachineTask(values);
        }

        @Override
        public final void serialize(Encoder encoder, MachineTask value) {
            CompositeEncoder output = encoder.beginStructure(descriptor);
            for (int i = 0; i < NAMES.length; i++) {
                if (value.values[i] != null) {
                    output.encodeSerializableElement(descriptor, i, children[i], value.values[i]);
                }
            }
            output.endStructure(descriptor);
        }
    }
}
