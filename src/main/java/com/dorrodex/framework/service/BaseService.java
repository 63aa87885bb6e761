/*
 * Base for an Android service that is both started and bound and talks with one client over two
 * Binder interfaces. On bind it exposes a ServiceRemote stub, and it keeps the client's
 * ClientCallback, which arrives either through the reserved ____setClientStub____ call or in the
 * start intent's "clientStub" extra. Other incoming calls go to handleCall, while callClient and
 * isClientAlive call back through the stored callback. Binder threads and lifecycle callbacks both
 * write that callback field, and onUnbind clears it; shutdown tells the client to unbind before
 * stopping, and onDestroy ends the whole process.
 */
package com.dorrodex.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class BaseService extends Service {

    /**
     * Null until a client stub arrives and again after onUnbind; read once into a local before use
     * because binder threads may replace it meanwhile.
     */
    private ClientCallback clientCallback = null;

    /**
     * Runs on binder threads; both of its reserved method names are answered here and never reach
     * handleCall.
     */
    private ServiceRemote.Stub serviceStub = new ServiceRemote.Stub() {
        @Override
        public Bundle call(String method, Bundle args) throws RemoteException {
            if (method != null) {
                // The client hands over its callback binder; the first one triggers onClientConnected()
                if (method.equals("____setClientStub____")) {
                    if (args != null) {
                        try {
                            // The Messenger only carries the client's binder across, and getBinder
                            // hands that binder to ClientCallback.Stub.asInterface.
                            Messenger clientStub = args.getParcelable("clientStub");
                            if (clientStub != null) {
                                if (clientCallback == null) {
                                    clientCallback = ClientCallback.Stub.asInterface(clientStub.getBinder());
                                    onClientConnected();
                                } else {
                                    // A repeated handover, such as connect sending the same stub
                                    // by intent and by bind call, only swaps the proxy.
                                    clientCallback = ClientCallback.Stub.asInterface(clientStub.getBinder());
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    // The reply is empty whether or not a stub could be read.
                    return null;
                }

                // Liveness probe: replying at all is the answer, and the client's isServiceAlive
                // counts only a thrown RemoteException as dead.
                if (method.equals("____testAlive____")) {
                    return null;
                }

                // Whatever bundle the subclass returns is marshalled back to the caller as the
                // reply.
                return handleCall(method, args);
            }

            return null;
        }
    };

    /**
     * Called from onStartCommand after any client stub in the intent has been stored, so
     * callClient can already reach the client here.
     */
    public abstract void onServiceStart(Intent intent, int flags, int startId);
    public abstract Bundle handleCall(String method, Bundle data);
    public abstract void onClientConnected();

    /**
     * Calls the client synchronously; null comes back when no client is set, when the call throws,
     * or when the client replies with no bundle.
     */
    public Bundle callClient(String method, Bundle data) {
        ClientCallback callback = clientCallback;
        if (callback != null) {
            try {
                return callback.call(method, data);
            } catch (Exception e) {

            }
        }

        System.out.println("call client fail");
        return null;
    }

    /**
     * The client unbinds while handling ____onStop____, and only then is stopSelf asked to stop,
     * because a started service with a live binding is not destroyed until that binding goes away.
     */
    public void shutdown() {
        callClient("____onStop____", null);
        this.stopSelf();
    }

    /**
     * Only a RemoteException, which includes a dead client binder, counts as dead; no client at
     * all also gives false.
     */
    public boolean isClientAlive() {
        ClientCallback callback = clientCallback;
        if (callback != null) {
            try {
                callback.call("____testAlive____", null);
                return true;
            } catch (RemoteException e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kills this service's whole process after the normal teardown.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onRebind(Intent intent) {
        System.out.println("onRebind");
        super.onRebind(intent);
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, so every level is checked before
        // reading the stub.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Messenger clientStub = extras.getParcelable("clientStub");
                if (clientStub != null) {
                    // Unlike the ____setClientStub____ path, this calls onClientConnected every
                    // time an intent carries a stub, even when a callback was already stored.
                    clientCallback = ClientCallback.Stub.asInterface(clientStub.getBinder());
                    onClientConnected();
                }
            }
        }
        super.onStartCommand(intent, flags, startId);
        onServiceStart(intent, flags, startId);

        // Asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("onUnbind");
        // Dropping the callback makes callClient and isClientAlive fail fast until a new client
        // hands over a stub.
        clientCallback = null;
        return super.onUnbind(intent);
    }
}
