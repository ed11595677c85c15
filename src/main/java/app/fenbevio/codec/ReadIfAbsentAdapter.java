package app.fenbevio.codec;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlinx.serialization.descriptors.SerialDescriptor;

/**
 * Function reference that calls readIfAbsent on the bound {@link OptionalReader}.
 */
final class ReadIfAbsentAdapter extends FunctionReferenceImpl implements Function2
{
    ReadIfAbsentAdapter(Object receiver)
    {
        super(2, receiver, OptionalReader.class, "readIfAbsent", "readIfAbsent(Lkotlinx/serialization/descriptors/SerialDescriptor;I)Z", 0);
    }

    @Override
    public Object invoke(Object descriptor, Object index)
    {
        return invokeReadIfAbsent((SerialDescriptor) descriptor, ((Number) index).intValue());
    }

    public final Boolean invokeReadIfAbsent(SerialDescriptor descriptor, int index)
    {
        return OptionalReader.accessReadIfAbsent((OptionalReader) this.receiver, descriptor, index);
    }
}
