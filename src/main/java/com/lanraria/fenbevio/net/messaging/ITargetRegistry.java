package com.lanraria.fenbevio.net.messaging;

import functional.Function1;

/**
 * Registers a target with address and data extractors and a concurrency limit.
 */
public interface ITargetRegistry {

    void Register(ITarget target, Function1<Object, String> getAddress, Function1<MessageContent, Object> getData, int concurrencyLimit);

    TargetInfo TryGet(String address);
}
