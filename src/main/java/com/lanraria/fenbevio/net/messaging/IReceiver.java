/*
 * Source of incoming items: starts and stops receiving asynchronously and exposes the notifier
 * that delivers each item.
 */
package com.lanraria.fenbevio.net.messaging;

import bolts.Task;

import functional.AsyncNotifier;

public interface IReceiver<T> {
    Task StartReceivingAsync();

    Task StopReceivingAsync();

    AsyncNotifier<T> GetEventReceivedAsync();
}
