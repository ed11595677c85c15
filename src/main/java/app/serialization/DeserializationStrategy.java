package app.serialization;

import app.serialization.descriptors.SerialDescriptor;

import app.serialization.encoding.Decoder;

/**
 * Reads one T from a decoder, following the structure described by getDescriptor.
 */
public interface DeserializationStrategy<T> {
   T deserialize(Decoder decoder);

   SerialDescriptor getDescriptor();
}
