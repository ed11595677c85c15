/*
 * Joins the write and read contracts so one object both encodes and decodes T.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface KSerializer<T> extends SerializationStrategy<T>, DeserializationStrategy<T> {
   @Override
   SerialDescriptor getDescriptor();
}
