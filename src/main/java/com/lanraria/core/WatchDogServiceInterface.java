/*
 * Binder interface for a watchdog service with four calls: ping, suspend, resume and setting the
 * client process id. Stub is the service side: a service subclasses it to implement the calls, and
 * onTransact routes each incoming transaction code to the matching method. asInterface gives
 * clients either the local Stub object when it lives in the same process or a Proxy that packs
 * each call into a Parcel and sends it through the remote binder. Client and service must agree on
 * the descriptor and the transaction codes.
 */
package com.lanraria.core;

public interface WatchDogServiceInterface extends android.os.IInterface {
    public void ping() throws android.os.RemoteException;

    public void suspend() throws android.os.RemoteException;

    public void resume() throws android.os.RemoteException;

    public void setClientPid(int pid) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.lanraria.core.WatchDogServiceInterface {
        /**
         * Client-side implementation: each method writes the interface token, sends a blocking
         * transaction and rethrows any exception the service reported.
         */
        private static class Proxy implements com.lanraria.core.WatchDogServiceInterface {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void resume() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(RESUME, _data, _reply, 0);
                    // Flags 0 make transact wait for the reply, and readException rethrows an
                    // exception recorded in it.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void suspend() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(SUSPEND, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setClientPid(int pid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The pid is the only argument, and onTransact reads it back with readInt from
                    // the same position.
                    _data.writeInt(pid);
                    remote.transact(SET_CLIENT_PID, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ping() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(PING, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Written as the interface token by every proxy call and checked by enforceInterface, so a
         * mismatch makes the service reject the call.
         */
        private static final String DESCRIPTOR = "com.lanraria.core.WatchDogServiceInterface";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and select the branches in onTransact, so
         * both sides must use the same numbering.
         */
        private static final int PING = android.os.IBinder.FIRST_CALL_TRANSACTION;
        private static final int SUSPEND = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int RESUME = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int SET_CLIENT_PID = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering this object as the local implementation lets queryLocalInterface return
            // it to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.lanraria.core.WatchDogServiceInterface asInterface(android.os.IBinder obj) {
            // A null binder gives null; a same-process binder gives the Stub itself with no
            // parceling; any other binder is wrapped in a Proxy.
            if (obj == null) return null;

            android.os.IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof com.lanraria.core.WatchDogServiceInterface) {
                return (com.lanraria.core.WatchDogServiceInterface) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Only call codes carry the token, so system codes such as INTERFACE_TRANSACTION are
            // answered without a check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers interface-descriptor queries with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case PING: {
                    ping();
                    reply.writeNoException();
                    return true;
                }
                case SUSPEND: {
                    suspend();
                    reply.writeNoException();
                    return true;
                }
                case RESUME: {
                    resume();
                    reply.writeNoException();
                    return true;
                }
                case SET_CLIENT_PID: {
                    // Reads the pid in the order the proxy wrote it; writeNoException is what the
                    // proxy's readException expects.
                    setClientPid(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
