/*
 * Holds the logger factory shared by a secure session, plus a disposed flag. Close and Dispose
 * both end in Dispose(true).
 */
package com.lanraria.fenbevio.net.security;

import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.IDisposable;

public class SecurityContext implements IDisposable {
    private boolean disposed;

    public final ILoggerFactory LogFactory;

    public SecurityContext(ILoggerFactory logFactory) {
        LogFactory = logFactory;
    }

    public void Close() {
        Dispose();
    }

    @Override
    public void Dispose() {
        Dispose(true);
    }

    /**
     * Subclasses can override this. Only a true argument sets disposed, and repeat calls change
     * nothing more.
     */
    protected void Dispose(boolean disposing) {
        if(disposing) {
            if(!disposed) {
                disposed = true;
            }
        }
    }
}
