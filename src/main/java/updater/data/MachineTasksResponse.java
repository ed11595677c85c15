package updater.data;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

/**
 * The update server's answer to /ClientUpdater/MachineTasks/Android: the required list "tasks".
 */
public final class MachineTasksResponse {
    public static final Companion Companion = new Companion();
    private final List<MachineTask> tasks;

    private MachineTasksResponse(List<MachineTask> tasks) {
        this.tasks = tasks;
    }

    public final List<MachineTask> getTasks() {
        return tasks;
    }

    public static final class Companion {
        private Companion() {
        }

        public final KSerializer<MachineTasksResponse> serializer() {
            return Serializer.INSTANCE;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final class Serializer implements GeneratedSerializer<MachineTasksResponse> {
        public static final Serializer INSTANCE = new Serializer();
        private final KSerializer tasks = new ArrayListSerializer(MachineTask.Serializer.INSTANCE);
        private final PluginGeneratedSerialDescriptor descriptor =
                new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.MachineTasksResponse", this, 1);

        private Serializer() {
            descriptor.addElement("tasks", false);
        }

        @Override
        public final KSerializer<?>[] childSerializers() {
            return new KSerializer[]{tasks};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final MachineTasksResponse deserialize(Decoder decoder) {
            CompositeDecoder input = decoder.beginStructure(descriptor);
            List<MachineTask> list = null;
            int seen = 0;
            for (int index = input.decodeElementIndex(descriptor); index != CompositeDecoder.DECODE_DONE; index = input.decodeElementIndex(descriptor)) {
                if (index != 0) {
                    throw new UnknownFieldException(index);
                }
                list = (List<MachineTask>) input.decodeSerializableElement(descriptor, 0, tasks, list);
                seen = 1;
            }
            input.endStructure(descriptor);
            if (seen != 1) {
                PluginExceptionsKt.throwMissingFieldException(seen, 1, descriptor);
            }
            return new MachineTasksResponse(list);
        }

        @Override
        public final void serialize(Encoder encoder, MachineTasksResponse value) {
            CompositeEncoder output = encoder.beginStructure(descriptor);
            output.encodeSerializableElement(descriptor, 0, tasks, value.tasks);
            output.endStructure(descriptor);
        }
    }
}
