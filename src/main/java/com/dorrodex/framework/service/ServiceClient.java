/*
 * Client side of the service link. connect binds to serviceClass and also starts it, putting a
 * ClientCallback stub wrapped in a Messenger into the intent. Once bound, it sends the same stub
 * again with ____setClientStub____ so the service can call back. callService and isServiceAlive
 * use the ServiceRemote held in service, which the connection callbacks, disconnect and the
 * ____onStop____ handler set and clear. Calls from the service arrive on binder threads and, apart
 * from the two reserved names, go to onServiceCall.
 */
package com.dorrodex.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class ServiceClient {

    protected Context context;
    protected Class<?> serviceClass;
    /**
     * Bound to the main looper.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread by the connection callbacks and cleared on a binder thread by
     * ____onStop____, so readers copy it into a local first.
     */
    protected ServiceRemote service;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Failures while sending the stub are swallowed, and onConnected still runs.
            try {
                // Returns the service's own stub when it runs in this process, otherwise a Proxy
                // over the binder.
                service = ServiceRemote.Stub.asInterface(iBinder);
                Bundle data = new Bundle();
                data.putParcelable("clientStub", new Messenger(clientStub));
                service.call("____setClientStub____", data);
            } catch (Exception e) {

            }

            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service's process dies while bound; clearing service makes callService
            // return null from then on.
            service = null;
            onDisconnected();
        }
    };

    private ClientCallback.Stub clientStub = new ClientCallback.Stub() {
        @Override
        public Bundle call(String method, Bundle args) throws RemoteException {
            // Runs on a binder thread. An explicit unbind does not trigger onServiceDisconnected,
            // so onDisconnected is not called on this path.
            if (method != null && method.equals("____onStop____")) {
                // The service stops right after this call returns, so the binding is dropped here
                // on the binder thread.
                context.unbindService(connection);
                service = null;
                return null;
            }
            if (method != null && method.equals("____testAlive____")) {
                return null;
            }
            // Any bundle returned by the subclass travels back to the service as the reply to its
            // callClient.
            return onServiceCall(method, args);
        }
    };

    /**
     * Called on a binder thread, not the main thread.
     */
    protected abstract Bundle onServiceCall(String method, Bundle data);
    protected abstract void onConnected();
    protected abstract void onDisconnected();

    public ServiceClient(Context ctx, Class<?> serviceClass) {
        this.context = ctx;
        this.serviceClass = serviceClass;
    }

    public Bundle callService(String method, Bundle data) {
        // Null both before onServiceConnected and after any disconnect, in which case the call is
        // only logged.
        ServiceRemote remote = service;
        if (remote != null) {
            try {
                return remote.call(method, data);
            } catch (RemoteException e) {
                System.out.println("call service fail");
            }
        } else {
            // A thrown RemoteException also ends in null, so a null result does not tell failure
            // from an empty reply.
            Log.d("ServiceClient", "callService null");
        }

        return null;
    }

    public boolean isServiceAlive() {
        ServiceRemote remote = service;
        if (remote != null) {
            try {
                // The service answers this name itself without a bundle; only a RemoteException,
                // including a dead binder, gives false.
                remote.call("____testAlive____", null);
                return true;
            } catch (RemoteException e) {
                return false;
            }
        }

        return false;
    }

    public boolean connect(Bundle data) {
        // A null data bundle is replaced by a new one, and a bundle passed in gains a clientStub
        // entry.
        if (context != null && serviceClass != null) {
            if (data == null) {
                data = new Bundle();
            }
            Intent intent = new Intent(context, serviceClass);
            data.putParcelable("clientStub", new Messenger(clientStub));
            intent.putExtras(data);
            // The service is started only if binding succeeded, and true needs both the binding
            // and a component name from the start call.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                ComponentName componentName = null;
                // From Android O the service is started as a foreground service, which the
                // platform requires to call startForeground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    componentName = context.startForegroundService(intent);
                } else {
                    componentName = context.startService(intent);
                }

                if (componentName != null) {
                    return true;
                }
            }
        }

        return false;
    }

    public void disconnect() {
        if (context != null && serviceClass != null) {
            // Cleared before unbinding so concurrent callService sees no connection. unbindService
            // throws if not bound, as after ____onStop____; the connection is then already gone.
            service = null;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {

            }

            // Stops the started side too; once unbound and stopped the service is destroyed, and
            // its onDestroy kills its process.
            Intent intent = new Intent(context, serviceClass);
            context.stopService(intent);
        }
    }
}
