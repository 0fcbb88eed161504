/*
 * Bound test service that starts a background thread when created and hands clients a binder for
 * passing it data and stopping it. The thread only sleeps in 500 ms steps until the stopService
 * flag is set through the binder, then logs its id and exits. Each string sent through the binder
 * replaces the previous one in receiveData.
 */
package com.weltelix.myapplication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.support.annotation.Nullable;
import android.util.Log;

public class TestControllerService extends Service {
    private static String TAG = "TestControllerService";
    private String receiveData = "";
    /**
     * Set by TestControllerBinder.stopService and checked by the worker between sleeps, so the
     * thread ends within about 500 ms of the call.
     */
    private boolean stopService = false;
    private TestControllerThread testControllerThread;

    class  TestControllerThread extends Thread{
        @Override
        public void run() {
            while (!stopService) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            Log.i(TAG, "TestControllerThread return run threadid="+this.getId());
        }

    }


    class TestControllerBinder extends Binder{

        @Override
        public void attachInterface(@Nullable IInterface owner, @Nullable String descriptor) {
            super.attachInterface(owner, descriptor);
            Log.i(TAG, "attachInterface");
        }

        void sendCommandData(String data){
            receiveData = data;
        }

        void stopService(){
            stopService = true;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder instance, all sharing this service's fields.
        return new TestControllerBinder();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "TestService -> onCreate, Thread: " + Thread.currentThread().getName());
        testControllerThread = new TestControllerThread();
        testControllerThread.start();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "TestService -> onStartCommand, startId: " + startId + ", Thread: " + Thread.currentThread().getName());
        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // this start.
        return START_NOT_STICKY;
    }

    /**
     * Called when all clients have unbound with unbindService()
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "TestService -> onUnbind, from:"+intent.getStringExtra("from"));

        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "TestService -> onDestroy, Thread: " + Thread.currentThread().getName());
        super.onDestroy();
    }
}
