/*
 * Asynchronous counterpart of IDisposable, where release work completes through the returned bolts
 * Task.
 */
package com.lanraria.fenbevio.net;

import bolts.Task;

public interface IDisposableAsync {
    Task DisposeAsync();
}
