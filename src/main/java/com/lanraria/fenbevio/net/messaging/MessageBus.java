/*
 * A message bus fixed to MessageRequest and MessageResponse. It hands the sender, receiver and
 * binary serializer to Bus together with both message classes. One constructor takes a ready
 * logger; the other creates one from the factory under the facility name in LogFacility.
 */
package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.IDataSourceMessageBus;
import com.lanraria.fenbevio.serialization.IBinarySerializer;

public class MessageBus extends Bus<MessageRequest, MessageResponse> implements IDataSourceMessageBus {
    private static final String LogFacility = "RemoteClient.Messaging.MessageBus";
    public MessageBus(ILoggerFactory loggerFactory, ISender<byte[]> sender, IReceiver<byte[]> receiver, IBinarySerializer<Message> messageSerializer) {
        super(loggerFactory.Create(LogFacility), sender, receiver, messageSerializer, MessageRequest.class, MessageResponse.class);
    }

    public MessageBus(ILogger logger, ISender<byte[]> sender, IReceiver<byte[]> receiver, IBinarySerializer<Message> messageSerializer) {
        super(logger, sender, receiver, messageSerializer, MessageRequest.class, MessageResponse.class);
    }
}
