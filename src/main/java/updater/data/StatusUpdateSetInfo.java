/*
 * Wraps a list of status update records as a single required element named states. The list is
 * encoded with a list serializer built around StatusUpdateInfo's serializer. serialize opens a
 * structure and calls writeSelf. deserialize reads the one element and sets bit 0 when it is seen,
 * and the marker constructor rejects input that lacks it.
 */
package updater.data;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

public final class StatusUpdateSetInfo {
   public static final StatusUpdateSetInfo.Companion Companion = new StatusUpdateSetInfo.Companion(null);
   /**
    * Slot 0 holds the list serializer. The static block below fills it, and reading
    * StatusUpdateInfo's INSTANCE there forces that serializer class to initialize first.
    */
   private static final KSerializer<Object>[] childSerializers;
   /**
    * The constructor stores the caller's list itself, so later changes to that list show through
    * equals, hashCode and encoding.
    */
   private final List<StatusUpdateInfo> states;

   public StatusUpdateSetInfo(List<StatusUpdateInfo> states) {
      Intrinsics.checkNotNullParameter(states, "states");
      this.states = states;
   }

   /**
    * Always writes the list as element 0, since states has no optional flag.
    */
   public static final void writeSelf(StatusUpdateSetInfo self, CompositeEncoder output, SerialDescriptor serialDesc) {
      output.encodeSerializableElement(serialDesc, 0, childSerializers[0], self.states);
   }

   /**
    * seen1 = 0 (states absent) fails the bit 0 test and throws; otherwise states is taken as
    * decoded.
    */
   public StatusUpdateSetInfo(int seen1, List states, SerializationConstructorMarker serializationConstructorMarker) {
      if (1 != (seen1 & 1)) {
         PluginExceptionsKt.throwMissingFieldException(seen1, 1, StatusUpdateSetInfo.StatusUpdateSetInfoSerializer.INSTANCE.getDescriptor());
      }

      this.states = states;
   }

   public static final KSerializer[] getChildSerializers() {
      return childSerializers;
   }

   static {
      childSerializers = new KSerializer[]{new ArrayListSerializer<>(StatusUpdateInfo.StatusUpdateInfoSerializer.INSTANCE)};
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof StatusUpdateSetInfo)) {
         return false;
      }
      StatusUpdateSetInfo info = (StatusUpdateSetInfo) other;
      if (!Intrinsics.areEqual(this.states, info.states)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      return this.states.hashCode();
   }

   @Override
   public String toString() {
      return "StatusUpdateSetInfo(states=" + this.states + ")";
   }

   public static final class StatusUpdateSetInfoSerializer implements GeneratedSerializer<StatusUpdateSetInfo> {
      public static final StatusUpdateSetInfo.StatusUpdateSetInfoSerializer INSTANCE;
      private static final SerialDescriptor descriptor;

      private StatusUpdateSetInfoSerializer() {
      }

      @Override
      public final KSerializer<?>[] childSerializers() {
         // Returns a new one-slot array on each call, holding the same shared list serializer.
         return new KSerializer[]{StatusUpdateSetInfo.getChildSerializers()[0]};
      }

      @Override
      public final StatusUpdateSetInfo deserialize(Decoder decoder) {
         Intrinsics.checkNotNullParameter(decoder, "decoder");
         SerialDescriptor desc = descriptor;
         CompositeDecoder input = decoder.beginStructure(desc);
         KSerializer[] serializers = StatusUpdateSetInfo.getChildSerializers();
         // Starts at 1 for the sequential path, where states is always read; the other path resets
         // it to 0.
         int bitMask = 1;
         List states;
         // a sequential decoder delivers every element in declaration order
         if (input.decodeSequentially()) {
            states = (List) input.decodeSerializableElement(desc, 0, serializers[0], null);
         } else {
            boolean decoding = true;
            bitMask = 0;
            states = null;
            while (decoding) {
               int index = input.decodeElementIndex(desc);
               // Index 0 reads states, DECODE_DONE ends the loop, and any other index throws
               // UnknownFieldException.
               if (index != CompositeDecoder.DECODE_DONE) {
                  if (index != 0) {
                     throw new UnknownFieldException(index);
                  }

                  // A repeated states element passes the previously decoded list in as the old
                  // value.
                  states = (List) input.decodeSerializableElement(desc, 0, serializers[0], states);
                  bitMask = 1;
               } else {
                  decoding = false;
               }
            }
         }

         // The structure is closed before the constructor checks that states was present.
         input.endStructure(desc);
         return new StatusUpdateSetInfo(bitMask, states, null);
      }

      @Override
      public final void serialize(Encoder encoder, StatusUpdateSetInfo value) {
         Intrinsics.checkNotNullParameter(encoder, "encoder");
         Intrinsics.checkNotNullParameter(value, "value");
         SerialDescriptor desc = descriptor;
         // Uses the same begin, writeSelf, end order as StatusUpdateInfo's serializer.
         CompositeEncoder output = encoder.beginStructure(desc);
         StatusUpdateSetInfo.writeSelf(value, output, desc);
         output.endStructure(desc);
      }

      @Override
      public final SerialDescriptor getDescriptor() {
         return descriptor;
      }

      static {
         StatusUpdateSetInfo.StatusUpdateSetInfoSerializer serializer = new StatusUpdateSetInfo.StatusUpdateSetInfoSerializer();
         INSTANCE = serializer;
         // One element under a fixed serial name, marked required, which matches the single-bit
         // mask check.
         PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.StatusUpdateSetInfo", serializer, 1);
         desc.addElement("states", false);
         descriptor = desc;
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Returns the singleton used to encode or decode the wrapper.
       */
      public final KSerializer<StatusUpdateSetInfo> serializer() {
         return StatusUpdateSetInfo.StatusUpdateSetInfoSerializer.INSTANCE;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
