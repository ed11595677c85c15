package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.net.messaging.ServerException;

import org.joda.time.Duration;

/**
 * Honors a retry time the server sends as the error content. Everything else goes to
 * SendingPolicy.
 */
public class ClientSendingPolicy extends SendingPolicy implements ISendingPolicy {

    public ClientSendingPolicy(Duration onSuccess, Duration onFailure, Duration onDataProcessingFailed,
                               Duration onTargetNotFound, Duration onTargetBusy) {
        super(onSuccess, onFailure, onDataProcessingFailed, onTargetNotFound, onTargetBusy);
    }

    @Override
    public Duration OnServerError(final ServerException ex, final String targetName) {
        if (ex.Content != null) {
            try {
                // Content "120" gives a 2-minute delay. Non-string or non-numeric content is
                // swallowed and falls through to the base policy.
                return Duration.standardSeconds(Integer.parseInt((String)ex.Content));
            } catch (Throwable ignored) {
            }
        }
        return super.OnServerError(ex, targetName);
    }
}
