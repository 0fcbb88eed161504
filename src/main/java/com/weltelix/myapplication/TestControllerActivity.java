/*
 * Test screen that binds to TestControllerService and, every 500 ms on a timer thread, sends a
 * counter string such as "i=0", then "i=1", through the binder. The connection callbacks set and
 * clear the binder field, and the task skips ticks while it is null; a skipped tick sends nothing
 * and does not advance the counter. On destroy, the timer is cancelled, the service's worker loop
 * is told to stop, and the service is unbound.
 */
package com.weltelix.myapplication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TestControllerActivity extends AppCompatActivity {
    private static String TAG = "TestControllerActivity" ;
    private int i = 0;

    private  TestControllerService.TestControllerBinder binder;
    ServiceConnection connection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //service是Service的onBind方法返回的IBinder对象
            Log.i(TAG, "onServiceConnected name=" + name + "service =" + service);
            binder = (TestControllerService.TestControllerBinder)service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            Log.i(TAG, "onServiceDisconnected name=" + name);
        }

    };

    /**
     * Non-daemon timer whose thread runs until cancel is called in onDestroy.
     */
    Timer timer = new Timer(false);
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Log.i(TAG, "task runing");
            if (binder != null){
                binder.sendCommandData("i="+i++);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_controller);
        bindService(new Intent(this, TestControllerService.class), connection, Context.BIND_AUTO_CREATE);
        timer.scheduleAtFixedRate(task, 0, 500);
   }

   @Override
   protected void onDestroy() {
        timer.cancel();
        if (binder != null) binder.stopService();
       unbindService(connection);
       super.onDestroy();
   }
}
