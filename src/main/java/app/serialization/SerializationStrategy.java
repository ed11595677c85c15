/*
 * Writes a T into an Encoder, which may fail with IOException, and exposes the descriptor of its
 * shape.
 */
package app.serialization;

import java.io.IOException;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface SerializationStrategy<T> {
   void serialize(Encoder encoder, T value) throws IOException;

   SerialDescriptor getDescriptor();
}
