/*
 * Extends the Message binary serializer with operations on raw serialized bytes: reading, adding
 * and removing content, reading target and address, setting the address, reading the Id and
 * telling requests from responses.
 */
package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.serialization.IBinarySerializer;

public interface IMessageBinarySerializer extends IBinarySerializer<Message> {
    MessageContent ReadLastContent(byte[] data);

    byte[] PushContent(byte[] data, String name, String value);

    byte[] PopContent(byte[] data);

    TargetAddress GetTargetAndAddress(byte[] message);

    byte[] SetAddress(byte[] message, String address);

    int GetId(byte[] data);

    boolean IsRequest(byte[] data);

    boolean IsResponse(byte[] data);
}
