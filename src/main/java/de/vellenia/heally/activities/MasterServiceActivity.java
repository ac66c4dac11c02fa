/*
 * Base activity that keeps a bound MasterService available while it is visible and lets subclasses
 * react when the binding appears or goes away. onCreate builds the connection, onStart binds with
 * auto-create and onStop unbinds. The field holds the service only between the connect and
 * disconnect callbacks and is null before the first connection.
 */
package de.vellenia.heally.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import de.vellenia.heally.service.MasterService;

public class MasterServiceActivity extends FragmentActivity implements MasterServiceInterface  {
    /**
     * Null until onServiceConnected runs and set back to null on disconnect, so callers of
     * getMasterService must handle null.
     */
    protected MasterService masterService;
    protected ServiceConnection serviceConnectionMaster;

    @Override
    public MasterService getMasterService() {
        return masterService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here so onStart and onStop pass the same object; unbinding requires the
        // instance that was bound.
        serviceConnectionMaster = new ServiceConnection() {


            public void onServiceDisconnected(ComponentName name) {
                masterService = null;
                onMasterServiceDisconnected();
            }

            public void onServiceConnected(ComponentName name, IBinder service) {


                // The cast to the local binder works only for a service running in this process.
                masterService = ((MasterService.LocalBinder)service).getService();
                onMasterServiceConnect();
            }
        };

    }

    /**
     * Hook for subclasses, called after masterService has been set.
     */
    public void onMasterServiceConnect() {

    }

    public void onMasterServiceDisconnected() {

    }


    @Override
    protected void onStart() {
        super.onStart();

        Intent ii = new Intent(this, MasterService.class);
        bindService(ii, serviceConnectionMaster, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnectionMaster);
    }
}
