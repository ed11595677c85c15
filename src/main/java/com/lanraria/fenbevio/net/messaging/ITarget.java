/*
 * A named handler: GetTarget gives its name, and HandleAsync processes data with connection and
 * message contexts and a cancellation token.
 */
package com.lanraria.fenbevio.net.messaging;

import bolts.CancellationToken;
import bolts.Task;

public interface ITarget<TConnectionContext, TMessageContext, TData, TResult> {

    String GetTarget();

    Task<TResult> HandleAsync(TConnectionContext connectionContext,TMessageContext messageContext,TData data, CancellationToken cancellationToken);
}
