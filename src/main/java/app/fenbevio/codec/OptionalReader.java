package app.fenbevio.codec;

import l2.f_2;

public final class OptionalReader
{
    private boolean lastResult;

    private final n2.v_2 valueReader;

    public OptionalReader(f_2 descriptor)
    {
        this.valueReader = new n2.v_2(descriptor, new ReadIfAbsentAdapter(this));
    }

    public static final boolean accessReadIfAbsent(OptionalReader reader, f_2 descriptor, int index)
    {
        return reader.readIfAbsent(descriptor, index);
    }

    private final boolean readIfAbsent(f_2 descriptor, int index)
    {
        lastResult = !descriptor.j(index) && descriptor.i(index).c();

        return lastResult;
    }

    public final boolean getResult()
    {
        return lastResult;
    }

    public final void skipElement(int index)
    {
        this.valueReader.a(index);
    }

    public final int getElementIndex()
    {
        return this.valueReader.d();
    }
}
