package app.fenbevio.codec;

import l2.f_2;

/**
 * Function reference that calls readIfAbsent on the bound {@link OptionalReader}.
 */
final class ReadIfAbsentAdapter extends I1.o_2 implements H1.p_2
{
    ReadIfAbsentAdapter(Object receiver)
    {
        super(2, receiver, OptionalReader.class, "readIfAbsent", "readIfAbsent(Lkotlinx/serialization/descriptors/SerialDescriptor;I)Z", 0);
    }

    @Override
    public Object invoke(Object descriptor, Object index)
    {
        return invokeReadIfAbsent((f_2) descriptor, ((Number) index).intValue());
    }

    public final Boolean invokeReadIfAbsent(f_2 descriptor, int index)
    {
        return OptionalReader.accessReadIfAbsent((OptionalReader) this.b, descriptor, index);
    }
}
