/*
 * Outbound channel that reports whether it is active and sends one item or a list of items
 * asynchronously.
 */
package com.lanraria.fenbevio.net.messaging;

import bolts.Task;

import java.io.IOException;
import java.util.List;

public interface ISender<T> {

    boolean GetIsActive();

    Task SendAsync(List<T> data) throws IOException, NotConnectedException;

    Task SendAsync(T data);
}
