/*
 * Saves the Bluetooth adapter's name when started and writes it back when the service is destroyed
 * or its task is removed.
 */
package com.example.pricesmart.socialparty;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class OnAppKillService extends Service {

    public BluetoothAdapter onKillAdapter=null;
    /**
     * Static; overwritten on each start, and left unused when the device has no adapter.
     */
    public static String originalName;
    @Override
    public int  onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        onKillAdapter=BluetoothAdapter.getDefaultAdapter();
        if(onKillAdapter!=null)
        {
            originalName=onKillAdapter.getName();
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ClearFromRecentService", "Service Destroyed");
        if(onKillAdapter!=null)
            onKillAdapter.setName(originalName);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs when the app's task is removed from recents; it restores the name, then stops.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        if(onKillAdapter!=null)
            onKillAdapter.setName(originalName);
        stopSelf();
    }
}
