/*
 * Holds one status update record with eight serialized elements and carries its own serializer.
 * Encoding goes through the singleton serializer, which opens a structure, calls writeSelf and
 * closes it. Decoding reads elements either in declaration order or by index and records each seen
 * element as one bit of a mask. The mask and values then go to the marker constructor, which
 * rejects missing required elements and sets an absent uuid or message to null. Element indices 0
 * to 7 are shared by the descriptor, writeSelf, childSerializers and the decode loop, so they must
 * stay in step.
 */
package updater.data;

import kotlinx.datetime.Instant;
import kotlinx.datetime.serializers.InstantIso8601Serializer;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

public final class StatusUpdateInfo {
   public static final StatusUpdateInfo.Companion Companion = new StatusUpdateInfo.Companion(null);
   // only the enum-typed "type" element (index 4) needs its own serializer here
   private static final KSerializer<Object>[] childSerializers = new KSerializer[]{null, null, null, null, EnumsKt.createSimpleEnumSerializer("com.lanraria.online.shared.updater.data.StatusUpdateType", StatusUpdateType.values()), null, null, null};
   /**
    * Optional element 0 and the only field that is not final.
    */
   private String uuid;
   private final String id;
   private final Instant dateUtc;
   /**
    * message is nullable and optional like uuid. The other six fields are required and checked
    * non-null by the public constructor.
    */
   private final String message;
   private final StatusUpdateType type;
   private final String productName;
   private final String productVersion;
   private final String targetVersion;

   /**
    * Requires every argument except uuid and message to be non-null. A null in any other position
    * throws before any field is assigned.
    */
   public StatusUpdateInfo(String uuid, String id, Instant dateUtc, String message, StatusUpdateType type, String productName, String productVersion, String targetVersion) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(dateUtc, "dateUtc");
      Intrinsics.checkNotNullParameter(type, "type");
      Intrinsics.checkNotNullParameter(productName, "productName");
      Intrinsics.checkNotNullParameter(productVersion, "productVersion");
      Intrinsics.checkNotNullParameter(targetVersion, "targetVersion");
      this.uuid = uuid;
      this.id = id;
      this.dateUtc = dateUtc;
      this.message = message;
      this.type = type;
      this.productName = productName;
      this.productVersion = productVersion;
      this.targetVersion = targetVersion;
   }

   /**
    * Writes the elements in descriptor index order into a structure that is already open. Callers
    * must begin and end the structure around it, as serialize does.
    */
   public static final void writeSelf(StatusUpdateInfo self, CompositeEncoder output, SerialDescriptor serialDesc) {
      KSerializer<Object>[] serializers = childSerializers;
      // A null uuid is skipped unless the format asks for defaults to be encoded, so it normally
      // leaves no key. Decoding then restores null through the missing presence bit.
      if (output.shouldEncodeElementDefault(serialDesc, 0) || self.uuid != null) {
         output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer.INSTANCE, self.uuid);
      }

      output.encodeStringElement(serialDesc, 1, self.id);
      output.encodeSerializableElement(serialDesc, 2, InstantIso8601Serializer.INSTANCE, self.dateUtc);
      // message follows the same skip rule, which matches its optional flag in the descriptor.
      if (output.shouldEncodeElementDefault(serialDesc, 3) || self.message != null) {
         output.encodeNullableSerializableElement(serialDesc, 3, StringSerializer.INSTANCE, self.message);
      }

      // type goes through the enum serializer held in slot 4, and the remaining strings are always
      // written.
      output.encodeSerializableElement(serialDesc, 4, serializers[4], self.type);
      output.encodeStringElement(serialDesc, 5, self.productName);
      output.encodeStringElement(serialDesc, 6, self.productVersion);
      output.encodeStringElement(serialDesc, 7, self.targetVersion);
   }

   /**
    * Builds an instance from decoded values, where bit i of seen1 tells whether element i was
    * present. For example, seen1 = 247 (everything but message) passes the 246 test and leaves
    * message null. By contrast, seen1 = 6 (only id and dateUtc) fails the test.
    */
   public StatusUpdateInfo(int seen1, String uuid, String id, Instant dateUtc, String message, StatusUpdateType type, String productName, String productVersion, String targetVersion, SerializationConstructorMarker serializationConstructorMarker) {
      // 246 marks the required elements: all except uuid (bit 0) and message (bit 3)
      if (246 != (seen1 & 246)) {
         // The descriptor lets the error name which required elements are missing, and
         // construction does not continue past this call.
         PluginExceptionsKt.throwMissingFieldException(seen1, 246, StatusUpdateInfo.StatusUpdateInfoSerializer.INSTANCE.getDescriptor());
      }

      // An absent uuid becomes null, whatever the uuid argument holds.
      if ((seen1 & 1) == 0) {
         this.uuid = null;
      } else {
         this.uuid = uuid;
      }

      // Required fields get no null check here; the mask test above is the only check that they
      // were decoded.
      this.id = id;
      this.dateUtc = dateUtc;
      if ((seen1 & 8) == 0) {
         this.message = null;
      } else {
         this.message = message;
      }

      this.type = type;
      this.productName = productName;
      this.productVersion = productVersion;
      this.targetVersion = targetVersion;
   }

   public final String getUuid() {
      return this.uuid;
   }

   /**
    * uuid feeds equals and hashCode, so changing it after the instance sits in a hash-based
    * collection makes it unfindable there.
    */
   public final void setUuid(String uuid) {
      this.uuid = uuid;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof StatusUpdateInfo)) {
         return false;
      }
      StatusUpdateInfo info = (StatusUpdateInfo) other;
      if (!Intrinsics.areEqual(this.uuid, info.uuid)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.id, info.id)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.dateUtc, info.dateUtc)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.message, info.message)) {
         return false;
      }
      if (this.type != info.type) {
         return false;
      }
      if (!Intrinsics.areEqual(this.productName, info.productName)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.productVersion, info.productVersion)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.targetVersion, info.targetVersion)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      String uuid = this.uuid;
      int result = (((uuid == null ? 0 : uuid.hashCode()) * 31 + this.id.hashCode()) * 31 + this.dateUtc.hashCode()) * 31;
      String message = this.message;
      return ((((result + (message != null ? message.hashCode() : 0)) * 31 + this.type.hashCode()) * 31 + this.productName.hashCode()) * 31 + this.productVersion.hashCode())
              * 31 + this.targetVersion.hashCode();
   }

   @Override
   public String toString() {
      return "StatusUpdateInfo(uuid=" + this.uuid + ", id=" + this.id + ", dateUtc=" + this.dateUtc + ", message=" + this.message + ", type=" + this.type
              + ", productName=" + this.productName + ", productVersion=" + this.productVersion + ", targetVersion=" + this.targetVersion + ")";
   }

   /**
    * Returns the shared slot array itself, so writing into it would change how type is encoded and
    * decoded.
    */
   public static final KSerializer[] getChildSerializers() {
      return childSerializers;
   }

   /**
    * Stateless singleton serializer for StatusUpdateInfo, whose descriptor is built once in the
    * static block below.
    */
   public static final class StatusUpdateInfoSerializer implements GeneratedSerializer<StatusUpdateInfo> {
      public static final StatusUpdateInfo.StatusUpdateInfoSerializer INSTANCE;
      private static final SerialDescriptor descriptor;

      private StatusUpdateInfoSerializer() {
      }

      @Override
      public final KSerializer<?>[] childSerializers() {
         KSerializer[] serializers = StatusUpdateInfo.getChildSerializers();
         return new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), StringSerializer.INSTANCE, InstantIso8601Serializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), serializers[4], StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE};
      }

      @Override
      public final StatusUpdateInfo deserialize(Decoder decoder) {
         Intrinsics.checkNotNullParameter(decoder, "decoder");
         SerialDescriptor desc = descriptor;
         CompositeDecoder input = decoder.beginStructure(desc);
         KSerializer[] serializers = StatusUpdateInfo.getChildSerializers();
         String uuid = null;
         StatusUpdateType type;
         String message;
         String targetVersion;
         String productVersion;
         String productName;
         int bitMask;
         Instant dateUtc;
         String id;
         // a sequential decoder delivers every element in declaration order
         if (input.decodeSequentially()) {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            uuid = input.decodeNullableSerializableElement(desc, 0, stringSerializer, null);
            id = input.decodeStringElement(desc, 1);
            dateUtc = input.decodeSerializableElement(desc, 2, InstantIso8601Serializer.INSTANCE, null);
            message = input.decodeNullableSerializableElement(desc, 3, stringSerializer, null);
            type = (StatusUpdateType) input.decodeSerializableElement(desc, 4, serializers[4], null);
            productName = input.decodeStringElement(desc, 5);
            productVersion = input.decodeStringElement(desc, 6);
            targetVersion = input.decodeStringElement(desc, 7);
            // All eight bits are set, so the presence check in the constructor always passes on
            // this path.
            bitMask = 255;
         } else {
            boolean decoding = true;
            // The mask starts empty, and each element read sets its own bit, so the mask records
            // exactly which elements the input contained.
            bitMask = 0;
            type = null;
            id = null;
            dateUtc = null;
            message = null;
            productName = null;
            productVersion = null;
            targetVersion = null;
            while (decoding) {
               // Indices arrive in input order and may repeat. A repeat overwrites the earlier
               // value, and nullable and object elements receive the previous value as their old
               // value.
               int index = input.decodeElementIndex(desc);
               switch (index) {
                  case CompositeDecoder.DECODE_DONE:
                     decoding = false;
                     break;
                  case 0:
                     uuid = input.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, uuid);
                     bitMask |= 1;
                     break;
                  case 1:
                     id = input.decodeStringElement(desc, 1);
                     bitMask |= 2;
                     break;
                  case 2:
                     dateUtc = input.decodeSerializableElement(desc, 2, InstantIso8601Serializer.INSTANCE, dateUtc);
                     bitMask |= 4;
                     break;
                  case 3:
                     message = input.decodeNullableSerializableElement(desc, 3, StringSerializer.INSTANCE, message);
                     bitMask |= 8;
                     break;
                  case 4:
                     type = (StatusUpdateType) input.decodeSerializableElement(desc, 4, serializers[4], type);
                     bitMask |= 16;
                     break;
                  case 5:
                     productName = input.decodeStringElement(desc, 5);
                     bitMask |= 32;
                     break;
                  case 6:
                     productVersion = input.decodeStringElement(desc, 6);
                     bitMask |= 64;
                     break;
                  case 7:
                     targetVersion = input.decodeStringElement(desc, 7);
                     bitMask |= 128;
                     break;
                  default:
                     // Any index outside 0 to 7 stops decoding with an exception rather than being
                     // skipped.
                     throw new UnknownFieldException(index);
               }
            }
         }

         // The structure is closed before the object is built, so the missing-field check runs
         // only after all elements were read.
         input.endStructure(desc);
         // For example, input with id, dateUtc, type and the three product strings yields mask
         // 2+4+16+32+64+128 = 246, so uuid and message come out null.
         return new StatusUpdateInfo(bitMask, uuid, id, dateUtc, message, type, productName, productVersion, targetVersion, null);
      }

      @Override
      public final void serialize(Encoder encoder, StatusUpdateInfo value) {
         Intrinsics.checkNotNullParameter(encoder, "encoder");
         Intrinsics.checkNotNullParameter(value, "value");
         SerialDescriptor desc = descriptor;
         CompositeEncoder output = encoder.beginStructure(desc);
         StatusUpdateInfo.writeSelf(value, output, desc);
         output.endStructure(desc);
      }

      @Override
      public final SerialDescriptor getDescriptor() {
         return descriptor;
      }

      static {
         // The descriptor receives the singleton, so INSTANCE is created before the descriptor is
         // built.
         StatusUpdateInfo.StatusUpdateInfoSerializer serializer = new StatusUpdateInfo.StatusUpdateInfoSerializer();
         INSTANCE = serializer;
         // Eight elements sit under a fixed serial name. The true flags mark uuid and message as
         // optional, matching writeSelf's skipping and the 246 mask.
         PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.lanraria.online.shared.updater.data.StatusUpdateInfo", serializer, 8);
         desc.addElement("uuid", true);
         desc.addElement("id", false);
         desc.addElement("dateUtc", false);
         desc.addElement("message", true);
         desc.addElement("type", false);
         desc.addElement("productName", false);
         desc.addElement("productVersion", false);
         desc.addElement("targetVersion", false);
         descriptor = desc;
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Returns the shared serializer singleton rather than a new instance per call.
       */
      public final KSerializer<StatusUpdateInfo> serializer() {
         return StatusUpdateInfo.StatusUpdateInfoSerializer.INSTANCE;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
