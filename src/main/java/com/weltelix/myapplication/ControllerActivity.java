/*
 * Turns two on-screen joysticks, the gravity sensor and a row of function buttons into an
 * eight-byte command frame, and hands that frame to a bound BLE advertising service ten times a
 * second. The shared state is commandDatas. Touch handlers, the sensor listener, button actions
 * and delayed handler runnables write into it under its lock. A Timer thread reads it, mirrors
 * bytes 1 to 5 as hex into a text field through handler, and passes it to the binder. The
 * lifecycle sets the order: onStart binds the service, onResume sets the running markers and
 * starts the timer, and onPause and onStop stop the timer, send a stop frame and unbind.
 */
package com.weltelix.myapplication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ControllerActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Request code passed to startActivityForResult when asking the user to enable Bluetooth;
     * onActivityResult matches on it to finish setup.
     */
    private static final int ENABLE_BLUETOOTH = 1234;
    /**
     * Lowercase hex digit table: indexOf gives a nibble value and charAt gives a digit, so
     * uppercase letters are not recognised by strToByte or charToByte.
     */
    private static final String HEX = "0123456789abcdef";
    private static final int BLE_PAYLOAD_LENGTH = 18;  // Length of BLE advert payload

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the timer task and
     * stopAdvertising return early while it is null, so nothing is sent before the service is
     * bound.
     */
    private BleAdvertiseService.BleAdvertiseBinder binder;
    private static String TAG = "ControllerActivity";
    private ImageButton returnBtn;
    private ControllerView leftControllerView;
    private ImageView leftSteer;
    private ControllerView rightControllerView;
    private ImageView rightSteer;
    private EditText testCommandText;
    private ImageButton departBtn;
    private ImageButton landingBtn;
    private ImageButton trunBtn;
    private ImageButton stamBreakBtn;
    private ImageButton returnBackBtn;
    private ImageButton fixBtn;
    private ImageButton heightFrozeBtn;
    private ImageButton headBtn;
    private ImageButton gsensorBtn;
    private ImageButton scaleBtn;
    private ImageButton leftHideBtn;
    private ImageButton rightHideBtn;
    private ImageButton leftShowBtn;
    private ImageButton rightShowBtn;
    private Timer commandTimer;
    /**
     * Frame shared by the UI thread, the sensor callback and the timer thread; every write and the
     * advertise call lock on this array. Layout as used here: bytes 0 and 7 are frame markers,
     * bytes 1 and 2 the right stick X and Y, bytes 3 and 4 the left stick Y and X, and byte 5 a
     * set of button flag bits. Because it is static, its contents carry over between instances of
     * the activity.
     */
    private static byte[] commandDatas = new byte[8];
    private static byte[] commandDatas1 = new byte[8];
    private static byte[] commandDatas2 = new byte[8];
    private BluetoothManager myManager;     // BLE manager
    private BluetoothAdapter myAdapter;             // local Bluetooth adapter
    private BluetoothLeAdvertiser myAdvertiser;     // Bluetooth LE advertising interface
    private AdvertiseSettings myAdvertiseSettings;  // 广播设置
    private AdvertiseData myAdvertiseData;          // 广播数据
    /**
     * Five bytes parsed from a hex string, filled in initializeAddress and again when the service
     * connects, then handed to the binder.
     */
    private static byte[] address;

    /**
     * When true the gravity sensor, not touch, drives the right stick; gsensorChange flips it, and
     * onResume and onTouch check it.
     */
    private boolean gsensorStatus = false;
    /**
     * Counts presses of the scale button; its value modulo 3 picks the right-stick range in
     * rightCommand (0 full, 1 narrower, 2 narrowest) and the scale button image.
     */
    private int scaleIndex = 0;
    /**
     * Mirrors bit 0x10 of byte 5 so the head button's release image can show whether that toggle
     * is on.
     */
    private boolean headStatus = false;

    private static boolean advertising=false;
    /**
     * The first sensor event only recentres the right knob; later events steer it. It is never set
     * back to true, so this happens once per activity instance.
     */
    private boolean firstchange=true;

    SensorEventListener lsn=new SensorEventListener() {
        public void onSensorChanged(SensorEvent e) {
            if(firstchange) {
                rightControllerView.restorePosition();
                firstchange = false;
                return;
            }


            // Each axis reading is divided by 10, shifted by 1 and scaled by 128. So 0 gives 128
            // (centre), 9.8 gives (0.98 + 1) * 128 = 253, and -9.8 gives 2. Axis 1 drives X and
            // axis 0 drives Y, and rightCommand then applies the current scale.
            int xPosition = (int)((e.values[1] / 10.0 + 1.0) * 128.0);
            int yPosition = (int)((1.0 + e.values[0] / 10.0) * 128.0);
            rightControllerView.setSteerXPosition(xPosition);
            rightControllerView.setSteerYPosition(yPosition);
            rightCommand(rightControllerView);
        }
        public void onAccuracyChanged(Sensor s,int accuracy) {}
    };

    /**
     * Both overrides only defer to the base class, so start success and failure are not acted on
     * here.
     */
    AdvertiseCallback myAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }
        @Override
        public void onStartFailure(int failureReason) {
            super.onStartFailure(failureReason);
        }
    };
    /**
     * Built with the activity on the UI thread, so messages posted from the timer thread and the
     * delayed flag-clearing runnables run there. Only messages whose arg1 is the command text view
     * id are handled; their "commandtext" string goes into that view.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case R.id.commandText:
                    Bundle b = msg.getData();
                    testCommandText.setText(b.getString("commandtext"));
            }
        }

    };

    SensorManager mSensorManager;
    Sensor sensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);

        // Must follow setContentView, because it looks up views in that layout and wires their
        // listeners.
        bindViewComponent();
        returnBtn.setOnClickListener(this);


        // Fills address and gives the frame its starting values: centred sticks at 0x80, byte 3 at
        // 0x01 and no flag bits set.
        initializeAddress();
        mSensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);
        // Only fetched here; the listener is registered later in onResume or gsensorChange when
        // gsensor mode is on.
        sensor=mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here pairs with unbindService in onStop. BIND_AUTO_CREATE starts the service if
        // needed, and the binder arrives asynchronously in connection.
        Intent it=new Intent(ControllerActivity.this, BleAdvertiseService.class);
        bindService(it, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        // Repeats the onPause shutdown; the null check keeps cancelling harmless when onPause has
        // already cleared the timer.
        advertising = false;

        if(commandTimer != null){
            commandTimer.cancel();
            commandTimer.purge();
        }
        commandTimer = null;

        // Sent before unbinding, while binder is still set.
        stopAdvertising();

        unbindService(connection);
    }

    /**
     * Runs on the timer thread every 100 ms. It posts bytes 1 to 5 as comma-separated hex with no
     * zero padding (0x01 shows as "1", 0x80 as "80") to handler, because the view may only be
     * changed on the UI thread. It then passes the whole frame to the binder while holding the
     * lock, so a half-updated frame is not sent.
     */
    private TimerTask commandTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (commandDatas == null) {
                return;
            }
            if (binder == null) {
                return;
            }

            Message message = handler.obtainMessage();
            String commandText = Integer.toHexString(commandDatas[1] & 0xFF) + "," + Integer.toHexString(commandDatas[2] & 0xFF) + "," + Integer.toHexString(commandDatas[3] & 0xFF)+ "," + Integer.toHexString(commandDatas[4] & 0xFF)+ "," + Integer.toHexString(commandDatas[5] & 0xFF);

            message.arg1 = R.id.commandText;
            Bundle data = new Bundle();
            data.putString("commandtext", commandText);
            message.setData(data);
            message.sendToTarget();

            synchronized (commandDatas) {
                binder.advertise(commandDatas);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Restores the running markers, which stopAdvertising replaces with the stop pair when the
        // activity pauses.
        synchronized (commandDatas) {
            commandDatas[0] = 0x66;
            commandDatas[7] = (byte) 0x99;
        }
        if (commandTimer == null) {
            commandTimer = new Timer(false);
            // A TimerTask can be scheduled only once, so each new Timer gets a fresh wrapper that
            // delegates to commandTimerTask; scheduling commandTimerTask itself would throw after
            // the first pause and resume. The timer thread is non-daemon, the first run is
            // immediate, and later runs come at a fixed 100 ms rate.
            commandTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    commandTimerTask.run();
                }
            }, 0, 100);
        }
        // Re-registers the listener only when gsensor mode was left on, matching the unregister in
        // onPause.
        if (gsensorStatus) {
            mSensorManager.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        advertising = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        advertising = false;

        // A cancelled Timer cannot be reused, so it is nulled to let onResume create a new one.
        if (commandTimer != null) {
            commandTimer.purge();
            commandTimer.cancel();
            commandTimer = null;
        }
        // Sends one stop frame through the service, then removes the listener so sensor events
        // stop writing into the frame.
        stopAdvertising();
        mSensorManager.unregisterListener(lsn);


        // Blocks for 150 ms, then stops the local advertiser if BT_Adv_init created one; if the
        // sleep is interrupted the activity finishes instead.
        try {
            Thread.sleep(150);
            if (myAdvertiser != null) myAdvertiser.stopAdvertising(myAdvertiseCallback);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Parses the hex string two digits at a time into five bytes, then sets the initial frame
     * under the lock.
     */
    private void initializeAddress() {
        address = new byte[5];
        for (int i = 0; i < address.length; i++) {
            address[i] = strToByte("c1c2c3c4c5".substring(i*2, (i+1)*2));
        }
        synchronized (commandDatas) {
            commandDatas[0] = 0x66;
            commandDatas[7] = (byte) 0x99;
            commandDatas[1] = (byte) 0x80;
            commandDatas[2] = (byte) 0x80;
            commandDatas[3] = 0x01;
            commandDatas[4] = (byte) 0x80;
            commandDatas[5] = 0x00;
        }
    }


    /**
     * Both joystick views get their knob image and, like the function buttons, send touches to
     * onTouch; the hide and show buttons use onClick.
     */
    private void bindViewComponent() {
        testCommandText = findViewById(R.id.commandText);
        returnBtn = findViewById(R.id.returnBtn);
        leftControllerView = findViewById(R.id.leftController);
        leftSteer = findViewById(R.id.leftControllerSteer);
        rightControllerView = findViewById(R.id.rightController);
        rightSteer = findViewById(R.id.rightControllerSteer);
        leftControllerView.setSteer(leftSteer);
        rightControllerView.setSteer(rightSteer);
        // Only the right stick recovers; onTouch centres the left stick's X on release but keeps
        // its Y.
        rightControllerView.setRecover(true);
        leftControllerView.setOnTouchListener(this);
        rightControllerView.setOnTouchListener(this);


        departBtn = findViewById(R.id.departBtn);
        landingBtn = findViewById(R.id.landingBtn);
        trunBtn = findViewById(R.id.trunBtn);
        stamBreakBtn = findViewById(R.id.stamBreakBtn);
        returnBackBtn = findViewById(R.id.returnbackBtn);
        fixBtn = findViewById(R.id.fixBtn);
        heightFrozeBtn = findViewById(R.id.heightFrozeBtn);
        headBtn = findViewById(R.id.headBtn);
        gsensorBtn = findViewById(R.id.gsensorBtn);
        scaleBtn = findViewById(R.id.scaleBtn);
        leftHideBtn = findViewById(R.id.leftHiddenBtn);
        rightHideBtn = findViewById(R.id.rightHiddenBtn);
        leftShowBtn = findViewById(R.id.leftShowBtn);
        rightShowBtn = findViewById(R.id.rightShowBtn);

        leftHideBtn.setOnClickListener(this);
        rightHideBtn.setOnClickListener(this);
        leftShowBtn.setOnClickListener(this);
        rightShowBtn.setOnClickListener(this);

        departBtn.setOnTouchListener(this);
        landingBtn.setOnTouchListener(this);
        trunBtn.setOnTouchListener(this);
        stamBreakBtn.setOnTouchListener(this);
        returnBackBtn.setOnTouchListener(this);
        fixBtn.setOnTouchListener(this);
        heightFrozeBtn.setOnTouchListener(this);
        headBtn.setOnTouchListener(this);
        gsensorBtn.setOnTouchListener(this);
        scaleBtn.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        // Either hide button calls hideControllerBtn(true) and either show button calls it with
        // false, so one side switches the whole set.
        switch (v.getId())
        {
            case R.id.returnBtn:
                finish();
                break;
            case R.id.leftHiddenBtn:
                hideControllerBtn(true);
                break;
            case R.id.rightHiddenBtn:
                hideControllerBtn(true);
                break;
            case R.id.leftShowBtn:
                hideControllerBtn(false);
                break;
            case R.id.rightShowBtn:
                hideControllerBtn(false);
                break;
        }

    }

    /**
     * Hiding sets the listed function buttons and both hide buttons to GONE and shows both show
     * buttons; showing reverses every one of those visibilities.
     */
    public void hideControllerBtn(boolean isHidden)
    {
        if(isHidden) {
            departBtn.setVisibility(View.GONE);
            landingBtn.setVisibility(View.GONE);
            trunBtn.setVisibility(View.GONE);
            stamBreakBtn.setVisibility(View.GONE);
            fixBtn.setVisibility(View.GONE);
            headBtn.setVisibility(View.GONE);
            gsensorBtn.setVisibility(View.GONE);
            scaleBtn.setVisibility(View.GONE);
            leftHideBtn.setVisibility(View.GONE);
            rightHideBtn.setVisibility(View.GONE);
            leftShowBtn.setVisibility(View.VISIBLE);
            rightShowBtn.setVisibility(View.VISIBLE);
        }else
        {

            departBtn.setVisibility(View.VISIBLE);
            landingBtn.setVisibility(View.VISIBLE);
            trunBtn.setVisibility(View.VISIBLE);
            stamBreakBtn.setVisibility(View.VISIBLE);
            fixBtn.setVisibility(View.VISIBLE);
            headBtn.setVisibility(View.VISIBLE);
            gsensorBtn.setVisibility(View.VISIBLE);
            scaleBtn.setVisibility(View.VISIBLE);
            leftHideBtn.setVisibility(View.VISIBLE);
            rightHideBtn.setVisibility(View.VISIBLE);
            leftShowBtn.setVisibility(View.GONE);
            rightShowBtn.setVisibility(View.GONE);

        }
    }

/**
 * On ACTION_DOWN it runs the button's action on commandDatas and shows its pressed image; on
 * ACTION_UP it restores the normal image. It returns true only for a listed button on down or up,
 * and other ids or actions such as ACTION_MOVE return false. The cast requires the view to be an
 * ImageButton.
 */
public boolean onTouchClick(View v, MotionEvent event) {
    boolean status = false;
    int id = v.getId();
    ImageButton ib=(ImageButton)v;

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
        status =true;
        switch (id) {
        case R.id.departBtn:
            depart();
            ib.setImageResource(R.mipmap.b1_p);
            break;
        case R.id.landingBtn:
            landing();
            ib.setImageResource(R.mipmap.b2_p);
            break;
        case R.id.trunBtn:
            stamBreak();
            ib.setImageResource(R.mipmap.b4_p);
            break;
        case R.id.stamBreakBtn:
            stamBreak();
            ib.setImageResource(R.mipmap.b3_p);
            break;
        case R.id.returnbackBtn:
            returnback();
            ib.setImageResource(R.mipmap.b6_p);
            break;
        case R.id.fixBtn:
            heightFroze();
            ib.setImageResource(R.mipmap.b8_p);
            break;
        case R.id.heightFrozeBtn:
            fix();
            ib.setImageResource(R.mipmap.b7_p);
            break;
        case R.id.headBtn:
            head();
            ib.setImageResource(R.mipmap.b5_p);
            break;
        case R.id.gsensorBtn:
            gsensorChange();
            ib.setImageResource(R.mipmap.b9_p);
            break;
        case R.id.scaleBtn:
            // Post-increment: the pressed image comes from the old index, while the new index
            // takes effect at once in rightCommand. From 0, a press shows b10_100_p and scaleIndex
            // becomes 1.
            int di=(scaleIndex++)%3;
            if(di==0){
                ib.setImageResource(R.mipmap.b10_100_p);
            }else if(di==1){
                ib.setImageResource(R.mipmap.b10_60_p);
            }else{
                ib.setImageResource(R.mipmap.b10_30_p);
            }
            break;
        default:
            status = false;
            break;
        }
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
        status =true;
        switch (id) {
            case R.id.departBtn:
                ib.setImageResource(R.mipmap.b1);
                break;
            case R.id.landingBtn:
                ib.setImageResource(R.mipmap.b2);
                break;
            case R.id.trunBtn:
                ib.setImageResource(R.mipmap.b4);
                break;
            case R.id.stamBreakBtn:
                ib.setImageResource(R.mipmap.b3);
                break;
            case R.id.returnbackBtn:
                ib.setImageResource(R.mipmap.b6);
                break;
            case R.id.fixBtn:
                ib.setImageResource(R.mipmap.b8);
                break;
            case R.id.heightFrozeBtn:
                ib.setImageResource(R.mipmap.b7);
                break;
            case R.id.headBtn:
                // While the head toggle is on, the pressed image stays after release, so the
                // button shows its state.
                if(headStatus==true){
                    ib.setImageResource(R.mipmap.b5_p);
                }else {
                    ib.setImageResource(R.mipmap.b5);
                }

                break;
            case R.id.gsensorBtn:
                if(gsensorStatus==true){
                    ib.setImageResource(R.mipmap.b9_p);
                }else {
                    ib.setImageResource(R.mipmap.b9);
                }

                break;
            case R.id.scaleBtn:
                // Reads the already-incremented index, so a release after starting from 0 shows
                // b10_60, matching the range now in use.
                int di=(scaleIndex)%3;
                if(di==0){
                    ib.setImageResource(R.mipmap.b10_100);
                }else if(di==1){
                    ib.setImageResource(R.mipmap.b10_60);
                }else{
                    ib.setImageResource(R.mipmap.b10_30);
                }
                break;
            default:
                status = false;
                break;
        }
    }
    return status;
}

    /**
     * When the adapter is off it asks the user to enable it, and setup continues in
     * onActivityResult under ENABLE_BLUETOOTH; otherwise it sets up the advertiser directly.
     */
    private void checkBluetoothState(){
        //判断蓝牙状态
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//获取设备蓝牙适配器
        if (!bluetoothAdapter.isEnabled()) {
            //如果未开启，请求开启蓝牙
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothIntent, ENABLE_BLUETOOTH);
        } else {
            BT_Adv_init();
        }
    }

    /**
     * When the device reports no multiple-advertisement support, it disables the R.id.operate view
     * and returns before the settings are built. Otherwise the settings request low-latency,
     * connectable advertising at high transmit power with timeout 0, meaning no time limit.
     */
    private void BT_Adv_init(){
        myManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        myAdapter = myManager.getAdapter();
        myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
        if (!myAdapter.isMultipleAdvertisementSupported()) {   //检测设备是否支持广播模式
            findViewById(R.id.operate).setEnabled(false);
            return;
        }
        //设置广播设置
        myAdvertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).setTimeout(0).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is handled: RESULT_OK shows a toast and sets up the
        // advertiser, and any other result only shows a toast.
        if (requestCode == ENABLE_BLUETOOTH) {
            if (resultCode != RESULT_OK)
                Toast.makeText(this, "需开启蓝牙", Toast.LENGTH_SHORT).show();
            else{
                Toast.makeText(this, "蓝牙已开启", Toast.LENGTH_SHORT).show();
                BT_Adv_init();
            }
        }
    }


    /**
     * A single digit returns its value directly. With two digits, the first is shifted into the
     * high nibble and ORed with the second, so "3f" gives 0x30 | 0x0f = 0x3f; characters after the
     * second are ignored. A character outside HEX maps to -1 (0xff), which fills the result with
     * set bits instead of raising an error.
     */
    private byte strToByte(String message) {
        if (message.length() == 1)
            return (byte) (HEX.indexOf(message) & 0xff);
        byte first = charToByte(message.charAt(0));
        first = (byte) (first << 4);
        byte second = charToByte(message.charAt(1));
        return (byte) (first | second);
    }

    private byte charToByte(char msg) {
        return (byte) (HEX.indexOf(msg) & 0xff);
    }

    /**
     * Writes the first length bytes as two lowercase hex digits each, followed by a space, so
     * {0x05, 0xab} gives "05 ab ". The first branch pads a zero when the high nibble is empty.
     * Masking after the shift stops negative bytes from adding sign bits. length must not exceed
     * bytes.length.
     */
    private String bytesToStr(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i != length; i++) {
            if ((bytes[i] & 0xf0) == 0) {
                builder.append("0");
                builder.append(HEX.charAt(bytes[i] & 0x0f));
            } else {
                builder.append(HEX.charAt((bytes[i] >> 4) & 0x0f));
                builder.append(HEX.charAt(bytes[i] & 0x0f));
            }
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Each byte is cast straight to a char: 0x00 to 0x7f keep their code points, while negative
     * bytes sign-extend, so 0x80 becomes U+FF80.
     */
    static String byteArrToString(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) bytes[i];
        }
        return new String(chars);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The two joysticks are handled here; every other view falls through to onTouchClick.
        int id=v.getId();
        if(id==R.id.leftController)
        {
            ControllerView cv0 = (ControllerView)v;
            // The event goes to the joystick view first so it can move its knob, so the positions
            // read afterwards reflect this event.
            v.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // On release the left X byte returns to 0x80 while Y keeps the last knob Y.
                // Casting the int positions to byte keeps the low 8 bits, so 200 is stored as -56
                // and reads back as 200 with & 0xFF.
                synchronized (commandDatas) {
                    commandDatas[4] = (byte) 0x80;
                    commandDatas[3] = (byte)cv0.getSteerYPosition();
                }
            }else{
                synchronized (commandDatas) {
                    commandDatas[4] = (byte)cv0.getSteerXPosition();
                    commandDatas[3] = (byte)cv0.getSteerYPosition();
                }
            }
                return true;
        }else if(id==R.id.rightController)
        {
            // Returning false while gsensor mode is on ignores touches and leaves the right stick
            // to the sensor listener.
            if(gsensorStatus){
                return false;
            }
            ControllerView cv1 = (ControllerView)v;
            v.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                synchronized (commandDatas) {
                    // Release centres both right-stick bytes at 0x80 whatever the scale mode.
                    commandDatas[1] = (byte) 0x80;
                    commandDatas[2] = (byte) 0x80;
                }
            }else{
                rightCommand(cv1);
            }
            return true;
        }
        return onTouchClick(v, event);


    }

    /**
     * Called from touch handling on the UI thread and from the sensor callback. Mode 1 divides by
     * 2.125 and adds 68, mapping 0..255 to 68..188. Mode 2 divides by 3.1875 and adds 88, mapping
     * 0..255 to 88..168. Mode 0 copies the raw value. In both scaled modes 128 still lands on 128,
     * since 128/2.125 + 68 and 128/3.1875 + 88 each give 128.2, which truncates to 128.
     */
    private void rightCommand(ControllerView cv1) {
        synchronized (commandDatas) {
            int ds=(scaleIndex)%3;
            if(ds==1){
                int xposition=cv1.getSteerXPosition();//68-188
                int yposition=cv1.getSteerYPosition();
                xposition= (int) (xposition/2.125+68);
                yposition= (int) (yposition/2.125+68);
                commandDatas[1] = (byte)xposition;
                commandDatas[2] = (byte)yposition;
            }else if(ds==2){
                int xposition=cv1.getSteerXPosition();//88-168
                int yposition=cv1.getSteerYPosition();
                xposition= (int) (xposition/3.1875+88);
                yposition= (int) (yposition/3.1875+88);
                commandDatas[1] = (byte)xposition;
                commandDatas[2] = (byte)yposition;
            }else {
                commandDatas[1] = (byte) cv1.getSteerXPosition();
                commandDatas[2] = (byte) cv1.getSteerYPosition();
            }
        }
    }
    /**
     * Sends bit 0x01 of byte 5 as a one-second pulse: it is set now, and a runnable posted to
     * handler clears it with 0xfe after 1000 ms, so roughly ten timer frames carry it. A second
     * press within that second adds no time, because the first runnable still clears the bit on
     * its own schedule.
     */
    void depart()
    {
        // delayed API
        synchronized (commandDatas) {
           if((commandDatas[5]&0x1)== 0x0)commandDatas[5] |=0x01;
        }
        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                synchronized (commandDatas) {
                    commandDatas[5] &=0xfe;
                }
            }
        }, 1000);
    }
    /**
     * Same one-second pulse as depart, on bit 0x02, cleared with 0xfd.
     */
    void landing()
    {
        synchronized (commandDatas) {
            if((commandDatas[5]&0x2)== 0x0)commandDatas[5] |=0x02;
        }
        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                synchronized (commandDatas) {
                    commandDatas[5] &=0xfd;
                }
            }
        }, 1000);
    }
    /**
     * Same one-second pulse on bit 0x04, cleared with 0xfb.
     */
    void stamBreak()
    {
        synchronized (commandDatas) {
            if((commandDatas[5]&0x4)== 0x0)commandDatas[5]|=0x04;
        }
        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                synchronized (commandDatas) {
                    commandDatas[5] &=0xfb;
                }
            }
        }, 1000);
    }
    /**
     * Sets or clears bit 0x08 straight from the argument, with no timed reset.
     */
    void trun(boolean istrunedon)
    {
        synchronized (commandDatas) {
            if (istrunedon) commandDatas[5] |= 0x08;
            else commandDatas[5] &= 0xf7;
        }
    }

    /**
     * Flips bit 0x10 on each call and records the new state in headStatus for the button image.
     */
    void head()
    {
        //one press
        synchronized (commandDatas) {
            if((commandDatas[5]&0x10)== 0x0){
                headStatus=true;
                commandDatas[5] |=0x10;
            }else {
                headStatus=false;
                commandDatas[5] &=0xef;
            }

        }
    }
    /**
     * Flips bit 0x20 on each call; 0xdf clears only that bit.
     */
    void returnback()
    {
         synchronized (commandDatas) {
             if((commandDatas[5]&0x20)== 0x0)commandDatas[5] |=0x20;
             else commandDatas[5] &=0xdf;
         }
    }
    /**
     * Flips bit 0x40 on each call; 0xbf clears only that bit.
     */
    void heightFroze()
    {
        synchronized (commandDatas) {
            if((commandDatas[5]&0x40)== 0x0)commandDatas[5] |=0x40;
            else commandDatas[5] &=0xbf;
        }
    }
    /**
     * One-second pulse on bit 0x80, cleared with 0x7f.
     */
    void fix()
    {

         //reset
        synchronized (commandDatas) {
            if((commandDatas[5]&0x80)== 0x0)commandDatas[5] |=0x80;
        }

        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                synchronized (commandDatas) {
                    commandDatas[5] &=0x7f;
                }
            }
        }, 1000);


    }
    /**
     * Turning the mode on registers the gravity listener at game rate. Turning it off recentres
     * the knob, removes the listener and centres bytes 1 and 2 at 0x80, so the last tilt is not
     * kept in the frame.
     */
    void gsensorChange(){
        gsensorStatus = !gsensorStatus;

        if(gsensorStatus==true){
            mSensorManager.registerListener(lsn, sensor,SensorManager.SENSOR_DELAY_GAME);
        }else {
            rightControllerView.restorePosition();
            mSensorManager.unregisterListener(lsn);
            synchronized (commandDatas) {
                commandDatas[1] = (byte) 0x80;
                commandDatas[2] = (byte) 0x80;
            }
        }

    }

    private byte[] calculatedPayload = new byte[BLE_PAYLOAD_LENGTH];



    /**
     * Returns without sending when no binder is bound. Otherwise it swaps in the stop marker pair
     * and sends the frame once. The markers stay in that state until onResume restores them.
     */
    private void stopAdvertising()
    {
        if (commandDatas == null) {
            return;
        }
        if (binder == null) {
            return;
        }
        synchronized (commandDatas) {
            commandDatas[0] = (byte) 0x69;
            commandDatas[7] = (byte) 0x96;
            binder.advertise(commandDatas);
        }
}


    /**
     * On connect it stores the binder, rebuilds address from the hex string (length 10 / 2 = 5
     * bytes) and passes it to addressBind. On disconnect it clears binder, so the timer task and
     * stopAdvertising skip sending.
     */
    ServiceConnection connection =new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (BleAdvertiseService.BleAdvertiseBinder) service;
            String mac="c1c2c3c4c5";

            address = new byte[mac.length() / 2];
            for (int i = 0; i < address.length; i++) {
                address[i] = strToByte(mac.substring(i * 2, (i + 1) * 2));
            }

            binder.addressBind(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

}
