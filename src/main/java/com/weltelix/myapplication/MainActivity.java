/*
 * Entry screen with three image buttons that open the help, settings and controller screens. At
 * creation it asks the user to turn Bluetooth on when the device has an adapter that is off. The
 * request goes through startActivityForResult, and onActivityResult shows a short toast if the
 * user declines.
 */
package com.weltelix.myapplication;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    private ImageButton helpBtn;
    private ImageButton settingBtn;
    private ImageButton startBtn;

    /**
     * Request code that matches the Bluetooth prompt to its result in onActivityResult.
     */
    private static final int ENABLE_BLUETOOTH = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUiComponent();
        checkBluetoothState();
    }

    private void initUiComponent(){
        helpBtn = findViewById(R.id.helpBtn);
        helpBtn.setOnClickListener(this);
        settingBtn = findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(this);
        startBtn = findViewById(R.id.startBtn);
        startBtn.setOnClickListener(this);
    }

    private void checkBluetoothState(){
        // getDefaultAdapter returns null on devices without Bluetooth, and then no prompt is
        // shown.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ENABLE_BLUETOOTH) {
            // Any result but RESULT_OK, including a dismissed dialog, shows a toast saying
            // Bluetooth must be on; the activity stays open either way.
            if (resultCode != RESULT_OK) {
                Toast.makeText(MainActivity.this, "需开启蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the stored fields, and each one opens a new
        // activity on top of this one.
        if (v == helpBtn){
            Intent helpIntent = new Intent(this, HelpActivity.class);
            startActivity(helpIntent);
        } else if (v == settingBtn) {
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivity(settingIntent);
        } else if (v == startBtn){
            Intent controlIntent = new Intent(this, ControllerActivity.class);
            startActivity(controlIntent);
        }
    }
}
