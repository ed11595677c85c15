package app.fenbevio.codec;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.ElementMarker;

public final class OptionalReader
{
    private boolean lastResult;

    private final ElementMarker elementMarker;

    public OptionalReader(SerialDescriptor descriptor)
    {
        this.elementMarker = new ElementMarker(descriptor, new ReadIfAbsentAdapter(this));
    }

    public static final boolean accessReadIfAbsent(OptionalReader reader, SerialDescriptor descriptor, int index)
    {
        return reader.readIfAbsent(descriptor, index);
    }

    private final boolean readIfAbsent(SerialDescriptor descriptor, int index)
    {
        lastResult = !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable();

        return lastResult;
    }

    public final boolean getResult()
    {
        return lastResult;
    }

    public final void skipElement(int index)
    {
        this.elementMarker.mark(index);
    }

    public final int getElementIndex()
    {
        return this.elementMarker.nextUnmarkedIndex();
    }
}
