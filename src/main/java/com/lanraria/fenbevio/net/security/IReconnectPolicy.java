/*
 * Decides the wait before the next reconnect from the last wait and the failure cause.
 */
package com.lanraria.fenbevio.net.security;

import org.joda.time.Duration;

public interface IReconnectPolicy {
    Duration GetReconnectDelay(Duration previousInterval, ConnectingFailedReason reason);
}
