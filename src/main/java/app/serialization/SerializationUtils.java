/*
 * Picks the concrete subtype serializer for a polymorphic base. During decoding it matches a class
 * name, and during encoding it matches a value's runtime class. Both methods ask the polymorphic
 * serializer for a match. When nothing is registered, they call the library routine that throws
 * the subtype-not-registered error, so neither ever returns null.
 */
package app.serialization;

import kotlin.KotlinNothingValueException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.SerializationStrategy;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.AbstractPolymorphicSerializer;
import kotlinx.serialization.internal.AbstractPolymorphicSerializerKt;

public final class SerializationUtils {
   /**
    * Looks up the serializer registered for klassName under the base class. A failed lookup
    * becomes an exception that names both the class name and the base class.
    */
   public static final <T> DeserializationStrategy<T> deserializePolymorphic(AbstractPolymorphicSerializer<T> serializer, CompositeDecoder decoder, String klassName) {
      Intrinsics.checkNotNullParameter(serializer, "<this>");
      Intrinsics.checkNotNullParameter(decoder, "decoder");
      DeserializationStrategy<T> found = serializer.findPolymorphicSerializerOrNull(decoder, klassName);
      if (found == null) {
         AbstractPolymorphicSerializerKt.throwSubtypeNotRegistered(klassName, serializer.getBaseClass());
         // throwSubtypeNotRegistered never returns normally, and this throw only lets the method
         // compile without a return value.
         throw new KotlinNothingValueException();
      } else {
         return found;
      }
   }

   public static final <T> SerializationStrategy<T> encodePolymorphic(AbstractPolymorphicSerializer<T> serializer, Encoder encoder, T value) {
      Intrinsics.checkNotNullParameter(serializer, "<this>");
      Intrinsics.checkNotNullParameter(encoder, "encoder");
      Intrinsics.checkNotNullParameter(value, "value");
      SerializationStrategy<T> found = serializer.findPolymorphicSerializerOrNull(encoder, value);
      if (found == null) {
         // The error names the value's runtime class, converted to a Kotlin class, because no name
         // string exists on the encoding side.
         AbstractPolymorphicSerializerKt.throwSubtypeNotRegistered(Reflection.getOrCreateKotlinClass(value.getClass()), serializer.getBaseClass());
         throw new KotlinNothingValueException();
      } else {
         return found;
      }
   }
}
