/*
 * Contract for rebuilding a T from a Decoder, paired with the descriptor of its serialized shape.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;

import kotlinx.serialization.encoding.Decoder;

public interface DeserializationStrategy<T> {
   T deserialize(Decoder decoder);

   SerialDescriptor getDescriptor();
}
