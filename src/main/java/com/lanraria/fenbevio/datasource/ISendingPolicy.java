package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.net.messaging.ServerException;

import org.joda.time.Duration;

/**
 * Each outcome yields a Duration. ClientSendingPolicy reads the server-error one in seconds.
 */
public interface ISendingPolicy {

    Duration DataSourceProcessingFailed(Throwable ex);

    Duration SendingFailed(Throwable ex);

    Duration OnServerError(ServerException ex, String targetName);

    Duration SendingSucceed();
}
