package app.serialization;

import java.io.IOException;

import app.serialization.descriptors.SerialDescriptor;
import app.serialization.encoding.Encoder;

/**
 * Writes one T to an encoder, following getDescriptor's structure, and may throw IOException.
 */
public interface SerializationStrategy<T> {
   void serialize(Encoder encoder, T value) throws IOException;

   SerialDescriptor getDescriptor();
}
