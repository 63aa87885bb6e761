/*
 * Carries calls from the service back to its client. ServiceClient implements Stub and sends it
 * over wrapped in a Messenger, and BaseService turns the received binder back into a
 * ClientCallback with asInterface. Stub.onTransact decodes an incoming transaction, runs call and
 * encodes the reply, while Proxy does the reverse on the calling side. The two ends stay
 * compatible only through the shared DESCRIPTOR and TRANSACTION_call.
 */
package com.dorrodex.framework.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-method Binder interface. Proxy and onTransact must agree on the layout: interface token,
 * method string, an int flag of 1 or 0, then the bundle only if the flag is 1. Replies use the
 * same flag-then-bundle layout after the exception header.
 */
public interface ClientCallback extends IInterface {
    abstract class Stub extends Binder implements ClientCallback {
        /**
         * Must match the other process.
         */
        private static final String DESCRIPTOR = "IClient";
        /**
         * Both ends must use this same code; onTransact passes any other code to Binder.
         */
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within one process this returns the stub itself, so calls skip marshalling. Otherwise
         * they go through Proxy.
         */
        public static ClientCallback asInterface(IBinder obj) {
            // A null binder yields null, so callers must check before calling.
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return iface != null && iface instanceof ClientCallback ? (ClientCallback)iface : new ClientCallback.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_call:
                    // Throws SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1;
                    if (data.readInt() != 0) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    // Runs on a binder thread of this process, and its result becomes the reply.
                    Bundle _result = this.call(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // The flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the
                        // bundle as a return value.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // Answers the framework's query for this binder's descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Marshals calls for a binder that lives in another process.
         */
        private static class Proxy implements ClientCallback {
            private IBinder remote;

            Proxy(IBinder obj) {
                this.remote = obj;
            }

            public Bundle call(String method, Bundle data) throws RemoteException {
                // Both parcels come from the platform pool and go back in the finally block, even
                // if transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(method);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 make the call synchronous, so this thread blocks until the other
                    // side has replied.
                    this.remote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote onTransact wrote into the
                    // reply header.
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this proxy.
                return this.remote;
            }
        }
    }
    Bundle call(String method, Bundle data) throws RemoteException;
}
