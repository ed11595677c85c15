/*
 * Converts Message objects to and from a compact binary packet, and edits packets directly without
 * fully deserializing them. A packet starts with a 6-byte header: byte 0 holds the version in its
 * low 7 bits and the response flag in bit 7, bytes 1–3 the total size, and bytes 4–5 the slot
 * length. Then come the UTF-8 slot "target[\naddress]\0", a 4-byte id and a length-prefixed text
 * body. Attachments follow, each written as its name, its body and the offset where that
 * attachment starts. All integers are little-endian and most are 3 bytes wide. Readers find fields
 * through these lengths, so PushContent, PopContent and SetAddress must keep the size field and
 * the stored attachment starts consistent.
 */
package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.SerializationException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageBinarySerializer implements IMessageBinarySerializer {

    private static final byte Version = 1;
    /**
     * Applied to byte 0 before comparing with Version, because bit 7 of the same byte carries the
     * response flag.
     */
    private static final byte VersionMaske = (byte) 0x7F;
    private static final byte MessageRequestPrefixCode = 0;
    /**
     * (byte) 0x80 is -128; it is OR-ed into byte 0 for responses and used as the test mask in
     * IsRequest.
     */
    private static final byte MessageResponsePrefixCode = (byte) 0x80;
    /**
     * Ends the slot text; readers cut the slot string at the first such character, so slot bytes
     * after it are ignored.
     */
    private static final char AddressTerminator = '\0';
    /**
     * Separates target from address inside the slot; a null address leaves no delimiter at all.
     */
    private static final char AddressDelimiter = '\n';
    /**
     * Byte 0 version and flag, bytes 1–3 size, bytes 4–5 slot length.
     */
    private static final int HeaderSize = 6;
    /**
     * Width of every length and offset field; WriteInt rejects values from 0xFFFFFF up.
     */
    private static final int LengthSize = 3;
    private static final Charset charset = StandardCharsets.UTF_8;
    /**
     * Turns the message object into the body text and back, and also supplies the text written for
     * a null attachment body.
     */
    private final ITextSerializer textSerializer;
    /**
     * Passed to the text serializer when bit 7 of byte 0 is clear; the response class is used when
     * it is set.
     */
    private final Class<MessageRequest> typeOfMessageRequest;
    private final Class<MessageResponse> typeOfMessageResponse;

    public MessageBinarySerializer(ITextSerializer textSerializer, Class<MessageRequest> typeOfMessageRequest, Class<MessageResponse> typeOfMessageResponse) {

        this.textSerializer = textSerializer;
        this.typeOfMessageResponse = typeOfMessageResponse;
        this.typeOfMessageRequest = typeOfMessageRequest;
    }

    /**
     * A null address gives just the target, e.g. ("t", null) → "t" and ("t", "a") → "t\na".
     */
    private static String CombineAddressLine(String target, String address) {
        return address != null ? target + AddressDelimiter + address : target;
    }

    /**
     * Reads the 3-byte size at bytes 1–3; this logical length can be smaller than buffer.length.
     */
    private static int GetMessageSize(byte[] buffer) {
        return ReadInt(buffer, 1);
    }

    private String GetString(byte[] buffer, int offset, int count) {
        return new String(buffer, offset, count, charset);
    }

    /**
     * Unsigned 16-bit little-endian read of bytes 4–5, e.g. 0x05 0x00 → 5; the count includes the
     * terminator.
     */
    private static int GetTargetAndAddressSlotLength(byte[] buffer) {
        return (buffer[4] & 0xFF) | (buffer[5] & 0xFF) << 8;
    }

    /**
     * Unsigned 24-bit little-endian read; the & 0xFF masks stop sign extension, e.g. 0x1C 0x00
     * 0x00 → 28 and 0xFF 0xFF 0xFF → 16,777,215.
     */
    private static int ReadInt(byte[] buffer, int offset) {

        // byte[3]
        return (buffer[offset] & 0xFF) |
                (buffer[offset + 1] & 0xFF) << 8 |
                (buffer[offset + 2] & 0xFF) << 16;
    }


    /**
     * The check fails on a short buffer or a wrong version in the low 7 bits. The response bit is
     * masked off, so requests and responses both pass.
     */
    private static void VerifyHeader(byte[] buffer) {
        if (buffer.length < HeaderSize) {
            throw new IllegalArgumentException("Invalid message size");
        }
        if ((buffer[0] & VersionMaske) != Version) {
            throw new IllegalArgumentException("Invalid packet version");
        }
    }

    /**
     * Writes a 3-byte length and then the bytes, and returns the count written, e.g. 2 bytes → 5.
     * With isByteArray the length is repeated after the bytes, adding 3 more.
     */
    private int WriteByteCountAndStr(byte[] stringBytes, byte[] buffer, int offset, boolean isByteArray) {
        int pos = offset;
        pos += WriteInt(stringBytes.length, buffer, offset);
        System.arraycopy(stringBytes, 0, buffer, pos, stringBytes.length);
        pos += stringBytes.length;
        if (isByteArray) {
            pos += WriteInt(stringBytes.length, buffer, pos);
        }
        return pos - offset;
    }

    /**
     * Write the packet header
     *
     * @param buffer         write here
     * @param isResponse     is response message
     * @param targetSlotSize target string + address string length
     * @param messageSize    total message size
     */
    private static int WriteHeader(byte[] buffer, boolean isResponse, int targetSlotSize, int messageSize) {
        // Limits match the field widths: the size must fit 3 bytes and the slot length 2 bytes,
        // with the all-ones value excluded in both.
        if (messageSize >= 0x00FFFFFF) {
            throw new IllegalArgumentException("messageSize out of range");
        }
        if (targetSlotSize >= 0xFFFF) {
            throw new IllegalArgumentException("targetSlotSize out of range");
        }

        // Requests give 0x01; responses give 1 | -128 = -127, stored as 0x81.
        buffer[0] = (byte) (Version | (isResponse ? MessageResponsePrefixCode : 0));
        int offset = 1;
        offset += WriteInt(messageSize, buffer, offset);
        buffer[offset] = (byte) targetSlotSize;
        buffer[offset + 1] = (byte) ((targetSlotSize & 0xFF00) >> 8);

        // Always 6, the offset where the slot text starts.
        return offset + 2;
    }

    /**
     * Stores the low 3 bytes little-endian and returns 3, e.g. 28 → 0x1C 0x00 0x00.
     */
    private static int WriteInt(int value, byte[] buffer, int offset) {
        if (value >= 0x00FFFFFF) {
            throw new IllegalArgumentException("value is out of range");
        }

        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);

        return 3;
    }

    /**
     * Full 4-byte write used for the message id, so all 32 bits of the int are kept.
     */
    private static int WriteInt32(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
        return 4;
    }

    /**
     * Rewrites only bytes 1–3 and leaves the flag byte and slot length untouched.
     */
    private static int WriteMessageSize(byte[] buffer, int messageSize) {
        if (messageSize >= 0x00FFFFFF) {
            throw new IllegalArgumentException("messageSize out of range");
        }

        return WriteInt(messageSize, buffer, 1);
    }

    /**
     * The id sits right after the slot, e.g. slot length 2 puts it at bytes 8–11. The 3-byte read
     * plus the fourth byte shifted left by 24 rebuild the full int.
     */
    @Override
    public int GetId(byte[] array) {
        VerifyHeader(array);

        int offset = GetTargetAndAddressSlotLength(array) + HeaderSize;
        return ReadInt(array, offset) | (array[offset + 3] & 0xFF) << 24;
    }

    /**
     * Text before '\n' is the target and text up to the first '\0' is the address, e.g. "t\na\0" →
     * target "t", address "a", while "t\0" → target "t", address null.
     */
    @Override
    public TargetAddress GetTargetAndAddress(byte[] array) {
        VerifyHeader(array);

        int offset = GetTargetAndAddressSlotLength(array);
        String str = GetString(array, HeaderSize, offset);

        // A slot without '\0' yields -1 here, and the substring calls below then throw.
        int terminatorIndex = str.indexOf(AddressTerminator);
        int delimiterIndex = str.indexOf(AddressDelimiter);

        TargetAddress targetAndAddress = new TargetAddress();

        if (delimiterIndex != -1) {
            targetAndAddress.Address = str.substring(delimiterIndex + 1, terminatorIndex);
            targetAndAddress.Target = str.substring(0, delimiterIndex);
        } else {
            targetAndAddress.Address = null;
            targetAndAddress.Target = str.substring(0, terminatorIndex);
        }

        return targetAndAddress;
    }

    /**
     * Byte 0 and the mask are both sign-extended to int, so the AND equals -128 exactly when bit 7
     * is set: 0x01 → request, 0x81 → response.
     */
    @Override
    public boolean IsRequest(byte[] array) {
        VerifyHeader(array);

        return !((array[0] & MessageResponsePrefixCode) == MessageResponsePrefixCode);
    }

    /**
     * VerifyHeader still runs through IsRequest.
     */
    @Override
    public boolean IsResponse(byte[] buffer) {
        return !IsRequest(buffer);
    }

    /**
     * Removes the last attachment. The trailing 3-byte field holds that attachment's start, which
     * becomes the new size. E.g. a 28-byte packet ending in 17 yields a 17-byte copy with size 17;
     * the given buffer's size field is rewritten as well.
     */
    @Override
    public byte[] PopContent(byte[] buffer) {
        VerifyHeader(buffer);

        int length = GetMessageSize(buffer);

        int lastIntOffset = length - LengthSize;
        int lastContentOffset = ReadInt(buffer, lastIntOffset);
        // The start must lie between 13 and length − 10. 13 covers header, id and body length with
        // an empty slot and body, so length 28 allows starts 13 to 18.
        if (lastContentOffset > length - (LengthSize * 3 + 1) || lastContentOffset < (HeaderSize + 4 + LengthSize)) {
            throw new IllegalArgumentException("Cannot read an attachment.");
        }

        int contentNameLength = ReadInt(buffer, lastContentOffset);
        if ((lastContentOffset + LengthSize + contentNameLength) > length) {
            throw new IllegalArgumentException("Cannot read an content name.");
        }

        WriteMessageSize(buffer, lastContentOffset);

        byte[] newBuffer = new byte[lastContentOffset];
        System.arraycopy(buffer, 0, newBuffer, 0, newBuffer.length);
        return newBuffer;
    }

    /**
     * Appends an attachment at the current size, e.g. size 17 with name "n" and body "b" → 17 +
     * 3+1+3+1+3 = 28, with 17 stored in the last 3 bytes. A buffer that already has room is
     * changed in place, otherwise a larger copy is returned, so callers must use the return value.
     */
    @Override
    public byte[] PushContent(byte[] buffer, String contentName, String contentBody) {
        VerifyHeader(buffer);

        // A null body is replaced by the text serializer's output for null.
        if (contentBody == null) {
            contentBody = textSerializer.Serialize(contentBody);
        }

        byte[] bodyBytes = contentBody.getBytes(charset);
        int bodyBytesCount = bodyBytes.length;

        byte[] nameBytes = contentName.getBytes(charset);
        int nameBytesCount = nameBytes.length;

        int contentNameOffset = GetMessageSize(buffer);
        int newMessageLength = contentNameOffset + LengthSize + nameBytesCount + LengthSize + bodyBytesCount + LengthSize;

        boolean isChanged = buffer.length < newMessageLength;

        byte[] newBuffer = isChanged ? new byte[newMessageLength] : buffer;

        if (isChanged) {
            // Only bytes up to the old size are carried over into the larger buffer.
            System.arraycopy(buffer, 0, newBuffer, 0, contentNameOffset);
        }
        WriteMessageSize(newBuffer, newMessageLength);

        int offset = contentNameOffset;
        offset += WriteByteCountAndStr(nameBytes, newBuffer, offset, false);
        offset += WriteByteCountAndStr(bodyBytes, newBuffer, offset, false);
        WriteInt(contentNameOffset, newBuffer, offset);

        return newBuffer;
    }

    /**
     * Finds the last attachment through its trailing start field, as PopContent does, and decodes
     * its name and body without changing the buffer. Each length is checked against the size
     * before decoding.
     */
    @Override
    public MessageContent ReadLastContent(byte[] buffer) {


        int length = GetMessageSize(buffer);

        int lastIntOffset = length - LengthSize;
        int lastContentOffset = ReadInt(buffer, lastIntOffset);
        if (lastContentOffset > length - (LengthSize * 3 + 1) || lastContentOffset < (HeaderSize + 4 + LengthSize)) {
            throw new IllegalArgumentException("Cannot read an attachment.");
        }

        int contentNameLength = ReadInt(buffer, lastContentOffset);
        if ((lastContentOffset + LengthSize + contentNameLength) > length) {
            throw new IllegalArgumentException("Cannot read an content name.");
        }
        int offset = lastContentOffset + LengthSize;
        String contentName;
        contentName = new String(buffer, offset, contentNameLength, charset);
        offset += contentNameLength;

        int contentBodyLength = ReadInt(buffer, offset);
        offset += LengthSize;
        if ((offset + contentBodyLength) > length) {
            throw new IllegalArgumentException("Cannot read a content length.");
        }

        String contentBody;
        contentBody = new String(buffer, offset, contentBodyLength, charset);

        return new MessageContent(contentName, contentBody);
    }

    /**
     * Replaces the address and keeps the target. A new slot text that fits the old slot length is
     * written in place and the slot length is kept, so no offsets move. Otherwise a new buffer is
     * built and each stored attachment start is shifted by the growth.
     */
    @Override
    public byte[] SetAddress(byte[] buffer, String address) {
        VerifyHeader(buffer);

        int offset = GetTargetAndAddressSlotLength(buffer);

        String target = GetTargetAndAddress(buffer).Target;
        String targetAndAddress = CombineAddressLine(target, address);

        byte[] newAddress = (targetAndAddress + AddressTerminator).getBytes(charset);
        int newAddressLength = newAddress.length;

        byte[] newBuffer;

        if (newAddressLength <= offset) {
            System.arraycopy(newAddress, 0, buffer, HeaderSize, newAddressLength);
            newBuffer = buffer;
        } else {
            // Everything after the old slot: id, body and attachments, e.g. size 28 with slot 2 →
            // 20 bytes.
            int tailSize = GetMessageSize(buffer) - (offset + HeaderSize);
            newBuffer = new byte[newAddressLength + tailSize + HeaderSize];
            // Header size is the exact new buffer length, and the response bit is taken from the
            // old buffer.
            offset = WriteHeader(newBuffer, IsResponse(buffer), newAddressLength, newBuffer.length);
            System.arraycopy(newAddress, 0, newBuffer, offset, newAddressLength);
            offset += newAddressLength;
            System.arraycopy(buffer, HeaderSize + GetTargetAndAddressSlotLength(buffer), newBuffer, offset, tailSize);
            // shift stored attachment start offsets
            int delta = newAddressLength - GetTargetAndAddressSlotLength(buffer);
            // Skips the 4-byte id, then the body length and body; each pass then skips a name and
            // a body and adjusts the trailing start field.
            int pos = offset + 4;
            pos += LengthSize + ReadInt(newBuffer, pos);
            while (pos < newBuffer.length) {
                pos += LengthSize + ReadInt(newBuffer, pos);
                pos += LengthSize + ReadInt(newBuffer, pos);
                WriteInt(ReadInt(newBuffer, pos) + delta, newBuffer, pos);
                pos += LengthSize;
            }
        }

        return newBuffer;
    }

    /**
     * The body text becomes the request or response class chosen by the header bit. Attachments
     * are added in packet order, and target and address come from the slot, not from the body.
     */
    @Override
    public Message Deserialize(byte[] buffer) throws SerializationException {
        VerifyHeader(buffer);
        int messageLength = GetMessageSize(buffer);
        // The size field may be smaller than the buffer but never larger.
        if (buffer.length < messageLength) {
            throw new IllegalArgumentException("Invalid message size");
        }

        int offset = GetTargetAndAddressSlotLength(buffer) + HeaderSize;
        TargetAddress targetAndAddress = GetTargetAndAddress(buffer);

        String target = targetAndAddress.Target;
        String address = targetAndAddress.Address;

        // skip the 4 byte message id
        int bodyLength = ReadInt(buffer, offset + 4);
        offset += 4 + LengthSize;

        String body = GetString(buffer, offset, bodyLength);
        offset += bodyLength;


        Message message;
        if (IsResponse(buffer)) {
            message = (Message) textSerializer.Deserialize(body, typeOfMessageResponse);
        } else {
            message = (Message) textSerializer.Deserialize(body, typeOfMessageRequest);
        }
        // read attachments
        while (offset < messageLength) {
            int t = ReadInt(buffer, offset);
            offset += LengthSize;
            String attachName = GetString(buffer, offset, t);
            offset += t;
            t = ReadInt(buffer, offset);
            offset += LengthSize;
            String attachBody = GetString(buffer, offset, t);
            offset += t;
            // The stored start offset is skipped, because attachments are read one after another
            // from the front.
            ReadInt(buffer, offset);
            offset += LengthSize;

            message.AddContent(attachName, attachBody);
        }

        // When the length fields disagree with the size, the loop can step past it, so only an
        // exact end is accepted.
        if (offset != messageLength) {
            throw new IllegalArgumentException("Invalid message format");
        }

        // restore value - we do not send address back
        message.SetAddress(address);

        // restore value - we do not send target back
        message.SetTarget(target);
        return message;
    }

    /**
     * Serialize message with attachments.
     */
    @Override
    public byte[] Serialize(Message message) {
        if (message == null) {
            throw new ArgumentNullException("message");
        }

        // save
        String target = message.GetTarget();
        String address = message.GetAddress();

        // header
        String targetAndAddressStr = CombineAddressLine(target, address) + AddressTerminator;
        byte[] targetAndAddress = targetAndAddressStr.getBytes(charset);
        int targetAndAddressLen = targetAndAddress.length;

        // 2047 bytes is the largest slot accepted, well under the 0xFFFF limit that WriteHeader
        // checks.
        if (targetAndAddressLen > 2047) {
            throw new IllegalArgumentException("Target String is too large");
        }

        // Sets bit 7 of byte 0; any Message that is not a MessageResponse is written as a request.
        boolean isResponse = message instanceof MessageResponse;

        // body size
        String bodyStr;
        // Target and address are cleared while the body is serialized, so they travel only in the
        // slot; finally restores them even if serialization throws.
        try {
            // set dynamic property to null
            message.SetTarget(null);
            message.SetAddress(null);
            bodyStr = textSerializer.Serialize(message);
        } finally {
            // restore values
            message.SetTarget(target);
            message.SetAddress(address);
        }
        byte[] body = bodyStr.getBytes(charset);
        int bodyLength = body.length;

        // header + target/address + 4 byte id + body length + body
        int totalLength = HeaderSize + targetAndAddressLen + 4 + LengthSize + bodyLength;

        // attachment section sizes
        List<String> contentBodyTexts = new ArrayList<>(message.GetContents().size());
        for (MessageContent attachment : message.GetContents()) {
            String attachmentBodyStr = attachment.GetBody() != null ? attachment.GetBody() : textSerializer.Serialize(attachment.GetBody());
            // Each attachment adds 9 bytes of fields plus its UTF-8 name and body, e.g. "n" and
            // "b" → 11.
            totalLength += LengthSize + attachment.GetName().getBytes(charset).length + LengthSize + attachmentBodyStr.getBytes(charset).length + LengthSize;
            contentBodyTexts.add(attachmentBodyStr);
        }

        // Sized exactly, so the size written in the header equals buffer.length.
        byte[] buffer = new byte[totalLength];

        int offset = WriteHeader(buffer, isResponse, targetAndAddressLen, buffer.length);

        System.arraycopy(targetAndAddress, 0, buffer, offset, targetAndAddress.length);
        offset += targetAndAddress.length;

        offset += WriteInt32(message.Id, buffer, offset);

        offset += WriteByteCountAndStr(body, buffer, offset, false);

        int i = 0;

        // attachments
        for (MessageContent attachment : message.GetContents()) {
            int tmp = offset; // attachment start
            offset += WriteByteCountAndStr(attachment.GetName().getBytes(charset), buffer, offset, false);
            offset += WriteByteCountAndStr(contentBodyTexts.get(i).getBytes(charset), buffer, offset, false);
            // The stored start lets PopContent and ReadLastContent locate the last attachment from
            // the packet end.
            offset += WriteInt(tmp, buffer, offset);
            i++;
        }
        // restore values
        message.SetTarget(target);
        message.SetAddress(address);
        return buffer;
    }
}
