package com.lanraria.fenbevio.net.messaging;

import functional.Function1;

/**
 * Registers a target with its serializer, deserializer and concurrency limit.
 */
public interface ITargetRegistry {

    void Register(ITarget target, Function1<Object, String> serializer, Function1<MessageContent, Object> deserializer, int maxConcurrency);

    TargetInfo TryGet(String targetName);
}
