package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.net.messaging.ServerException;

import org.joda.time.Duration;

/**
 * Honors a retry time the server sends as the error content. Everything else goes to
 * SendingPolicy.
 */
public class ClientSendingPolicy extends SendingPolicy implements ISendingPolicy {

    public ClientSendingPolicy(Duration baseDelaying, Duration maxDelaying, Duration baseErrorDelaying,
                               Duration maxErrorDelaying, Duration errorDelayingIncrement) {
        super(baseDelaying, maxDelaying, baseErrorDelaying, maxErrorDelaying, errorDelayingIncrement);
    }

    @Override
    public Duration OnServerError(final ServerException ex, final String correlationId) {
        if (ex.Content != null) {
            try {
                // Content "120" gives a 2-minute delay. Non-string or non-numeric content is
                // swallowed and falls through to the base policy.
                return Duration.standardSeconds(Integer.parseInt((String)ex.Content));
            } catch (Throwable ignored) {
            }
        }
        return super.OnServerError(ex, correlationId);
    }
}
