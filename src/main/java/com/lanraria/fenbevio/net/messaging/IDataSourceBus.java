/*
 * Contract for a request channel: reports whether it is active and sends a request, returning a
 * task of the response type.
 */
package com.lanraria.fenbevio.net.messaging;

import bolts.CancellationToken;
import bolts.Task;

public interface IDataSourceBus<TRequest extends MessageRequest, TResponse extends MessageResponse> {
	boolean GetIsActive();

	Task<TResponse> SendAsync(TRequest message, CancellationToken cancellationToken) throws NotConnectedException, SendingFailedException, ResponseTimedOutException, ServerException;
}
