/*
 * Contract for objects that release held resources synchronously through Dispose.
 */
package com.lanraria.fenbevio.net;

public interface IDisposable {
    void Dispose();
}
