/*
 * Binder interface that the service exposes to its client, mirroring ClientCallback under its own
 * descriptor: one call taking a method name and an optional Bundle and returning an optional
 * Bundle. BaseService returns its Stub from onBind, and ServiceClient turns the binder it receives
 * into a usable object with asInterface. A call parcel holds the interface token, the method
 * string, a flag of 1 or 0, and the bundle only when the flag is 1. The reply holds the exception
 * header followed by the same flag and bundle.
 */
package com.dorrodex.framework.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceRemote extends IInterface {
    /**
     * Implemented inside BaseService; onTransact unpacks each incoming call and passes it to call.
     */
    abstract class Stub extends Binder implements ServiceRemote {
        /**
         * Must stay identical on both sides.
         */
        private static final String DESCRIPTOR = "IService";
        /**
         * Must be the same code on both ends; other codes fall through to Binder.onTransact.
         */
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Lets queryLocalInterface find this stub when the client runs in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the stub itself is returned and no marshalling happens; across
         * processes Proxy wraps the binder.
         */
        public static ServiceRemote asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A local hit skips marshalling entirely, so the Bundle reaches call as the
                // caller's own object.
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return iface != null && iface instanceof ServiceRemote ? (ServiceRemote)iface : new ServiceRemote.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_call:
                    // A mismatched interface token raises SecurityException before anything else
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1;
                    // Reads the presence flag written by Proxy; any nonzero value means a bundle
                    // follows.
                    if (data.readInt() != 0) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    // Runs on a binder thread; writeNoException comes only after call returns
                    // normally.
                    Bundle _result = this.call(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // Replies to the framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the service lives in another process.
         */
        private static class Proxy implements ServiceRemote {
            private IBinder remote;

            Proxy(IBinder obj) {
                this.remote = obj;
            }

            public Bundle call(String method, Bundle data) throws RemoteException {
                // Pooled parcels, released in the finally block whatever happens.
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

                    // Flags 0 make the call synchronous, so this thread blocks until the service
                    // replies.
                    this.remote.transact(TRANSACTION_call, _data, _reply, 0);
                    // Rethrows here an exception that the service side wrote into the reply.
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

            /**
             * Returns the wrapped remote binder rather than the proxy.
             */
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
    Bundle call(String method, Bundle data) throws RemoteException;
}
