/*
 * Robolectric tests of the flight-control screen against a real BleAdvertiseService, an enabled
 * Bluetooth adapter and a gravity sensor. Each test drives the screen by touches, clicks, sensor
 * events or lifecycle steps and then checks the static frame array the activity fills, or the
 * advert the service last put on air after undoing BLE whitening and bit order. setUp must prepare
 * the service, adapter and sensor before the activity is built, because the activity looks for
 * them while it starts. tearDown takes the activity down so no frame timer outlives a test.
 */
package com.weltelix.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {

    private BleAdvertiseService service;
    private BluetoothAdapter adapter;
    private SensorManager sensorManager;
    private ActivityController<ControllerActivity> controller;
    private ControllerActivity activity;

    @Before
    public void setUp() {
        // Order matters: the service binder, the enabled adapter and the gravity sensor must exist
        // before setup runs the activity's onCreate and onResume.
        Context context = RuntimeEnvironment.getApplication();
        service = AppTest.bindRealService(BleAdvertiseService.class);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        controller = Robolectric.buildActivity(ControllerActivity.class).setup();
        activity = controller.get();
        // Runs work the activity posted during start-up, such as the service connection callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();  // stops the frame timer
    }

    /**
     * Returns the activity's static array itself, so each call sees the bytes as they are now.
     */
    private static byte[] frame() {
        return ReflectionHelpers.getStaticField(ControllerActivity.class, "commandDatas");
    }

    /** What the drone's receiver reads: the advert's manufacturer data, whitening and bit order undone. */
    private byte[] lastAdvertOnAir() {
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // Cloned so that decoding in place leaves the shadow's stored advert untouched; valueAt(0)
        // takes the first manufacturer entry.
        byte[] bytes = data.getManufacturerSpecificData().valueAt(0).clone();
        // BLE's whitening LFSR for channel 37, kept shifted left by one, skipping the 15 bytes before
        int lfsr = (Integer.reverse(37) >>> 24) | 2;
        // Every byte clocks the register eight times, low bit first as mask goes from 1 to 0x80.
        for (int i = -15; i < bytes.length; i++) {
            for (int mask = 1; mask < 0x100; mask <<= 1) {
                // Bit 7 is the register's output bit; when it is 1 the feedback taps in 0x11 are
                // applied and the byte's current bit is flipped.
                if ((lfsr & 0x80) != 0) {
                    lfsr ^= 0x11;
                    if (i >= 0) bytes[i] ^= mask;
                }
                lfsr = (lfsr << 1) & 0xFF;
            }
            // Reverses the bits of one byte: Integer.reverse moves bit 0 to bit 31 and the shift
            // brings it back to bit 7, so 0x01 becomes 0x80.
            if (i >= 0) bytes[i] = (byte) (Integer.reverse(bytes[i] & 0xFF) >>> 24);
        }
        return bytes;
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte and an odd trailing digit is dropped; "c5" gives (byte)
        // 0xC5, which is -59.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no modifier keys held.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Both events land at (0, 0) in the view's own coordinates, which is enough for a click.
     */
    private static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_UP, 0, 0);
    }

    /** Drags a stick from its centre by (dx, dy) times its width, without releasing it, as the screen does. */
    private void drag(int stickId, float dx, float dy) {
        View stick = activity.findViewById(stickId);
        int[] at = new int[2];
        stick.getLocationInWindow(at);
        // Centres are in window coordinates because the touches go to the decor view and are
        // placed by position, not sent to the stick.
        float cx = at[0] + stick.getWidth() / 2f;
        float cy = at[1] + stick.getHeight() / 2f;
        View screen = activity.getWindow().getDecorView();
        touch(screen, MotionEvent.ACTION_DOWN, cx, cy);
        // Both offsets scale by the stick's width, so a unit of dx and a unit of dy cover the same
        // distance.
        touch(screen, MotionEvent.ACTION_MOVE, cx + dx * stick.getWidth(), cy + dy * stick.getWidth());
    }

    @Test
    public void flyStreamsTheFrameAsAnAdvert() throws InterruptedException {
        EditText commandText = activity.findViewById(R.id.commandText);
        // Polls up to about two seconds, idling the main looper each time, until the frame timer
        // has written the command text.
        for (int i = 0; i < 40 && commandText.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("80,80,1,80,0", commandText.getText().toString());
        // The text lists frame bytes 1 to 5 in hex, and they appear as 80 80 01 80 00 in the
        // decoded payload after the 3 header and 5 address bytes.
        assertArrayEquals(hex("710f55" + "c5c4c3c2c1" + "6680800180000099" + "1cbd"), lastAdvertOnAir());
    }

    @Test
    public void sticksSetThrottleYawRollAndPitch() {
        activity.findViewById(R.id.operate).setTranslationY(40);  // the screen's layout starts lower, as below a status bar
        // Up and to the right by 15% of the width must raise both throttle (byte 3) and yaw (byte
        // 4) above the 0x80 centre.
        drag(R.id.leftController, 0.15f, -0.15f);
        int throttle = frame()[3] & 0xFF;
        assertTrue(throttle > 0x80);
        assertTrue((frame()[4] & 0xFF) > 0x80);
        ControllerView left = activity.findViewById(R.id.leftController);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        // Releasing the left stick recentres yaw but keeps throttle where the drag left it.
        assertEquals(0x80, frame()[4] & 0xFF);
        assertEquals(throttle, frame()[3] & 0xFF);
        assertEquals(128, left.getSteerXPosition());
        left.setInitialPosition(ControllerViewPosition.Up);
        assertEquals(1, left.getSteerYPosition());

        press(activity.findViewById(R.id.scaleBtn));  // 100 % -> 60 %
        drag(R.id.rightController, 1f, -1f);
        // At 60% the assertion accepts roll and pitch above 0x80 and no higher than 188, which is
        // 128 plus 60.
        for (int i = 1; i <= 2; i++) {
            int value = frame()[i] & 0xFF;
            assertTrue(value + " within 68-188", value > 0x80 && value <= 188);
        }
        touch(activity.findViewById(R.id.rightController), MotionEvent.ACTION_UP, 0, 0);
        // Releasing the right stick recentres both roll and pitch.
        assertEquals(0x80, frame()[1] & 0xFF);
        assertEquals(0x80, frame()[2] & 0xFF);
    }

    @Test
    public void functionButtonsSetAndClearTheirBits() {
        // The depart button is held down, not released, while the other button is clicked.
        touch(activity.findViewById(R.id.departBtn), MotionEvent.ACTION_DOWN, 0, 0);
        press(activity.findViewById(R.id.stamBreakBtn));
        // Mask 0x25 checks three bits of byte 5; exactly 0x01 and 0x04 must be set and 0x20 clear.
        assertEquals(0x05, frame()[5] & 0x25);
        // Advancing the main looper's clock by one second lets the screen's delayed work clear
        // those bits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, frame()[5] & 0x25);

        ImageButton head = activity.findViewById(R.id.headBtn);
        // Each click of the head button toggles bit 0x10 and swaps its image between b5_p and b5.
        press(head);
        assertEquals(0x10, frame()[5] & 0x10);
        assertEquals(R.mipmap.b5_p, shadowOf(head.getDrawable()).getCreatedFromResId());
        press(head);
        assertEquals(0, frame()[5] & 0x10);
        assertEquals(R.mipmap.b5, shadowOf(head.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gravitySteersTheRightStickWhileGsensorIsOn() {
        View gsensor = activity.findViewById(R.id.gsensorBtn);
        press(gsensor);
        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        View steer = activity.findViewById(R.id.rightControllerSteer);
        float centreY = 0;
        for (int i = 0; i < 2; i++) {  // the first event only centres the stick
            centreY = steer.getY();
            // Gravity of x = 5 and y = -5 must move both roll and pitch away from 0x80.
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {5f, -5f, 0f}).build());
        }
        byte[] tilted = {frame()[1], frame()[2]};
        assertTrue(tilted[0] != (byte) 0x80 && tilted[1] != (byte) 0x80);
        assertTrue("pitch above 0x80 shows the stick up, as a drag up gives", steer.getY() < centreY);
        // While gsensor is on, dragging the right stick must leave roll and pitch exactly as
        // gravity set them.
        drag(R.id.rightController, 0f, 0.3f);
        assertArrayEquals(tilted, new byte[] {frame()[1], frame()[2]});

        // Turning gsensor off recentres roll and pitch.
        press(gsensor);
        assertEquals(0x80, frame()[1] & 0xFF);
        assertEquals(0x80, frame()[2] & 0xFF);
    }

    @Test
    public void hideAndShowTheFunctionButtons() {
        // Hiding the left group hides departBtn and shows rightShowBtn; clicking rightShowBtn
        // brings the buttons back and hides leftShowBtn.
        activity.findViewById(R.id.leftHiddenBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.departBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightShowBtn).getVisibility());
        activity.findViewById(R.id.rightShowBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.departBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.leftShowBtn).getVisibility());
    }

    @Test
    public void leavingSendsTheStopFrame() {
        controller.pause();
        // Differs from the fly frame in the first and last payload bytes, 69 and 96 instead of 66
        // and 99, and in the two trailing bytes.
        assertArrayEquals(hex("710f55" + "c5c4c3c2c1" + "6980800180000096" + "3490"), lastAdvertOnAir());
    }

    @Test
    public void comingBackAfterLeavingFliesOn() throws InterruptedException {
        press(activity.findViewById(R.id.gsensorBtn));
        controller.pause().stop();
        // Stopping must keep the activity alive while removing its sensor listener.
        assertFalse(activity.isFinishing());
        assertFalse(shadowOf(sensorManager).hasListener(activity.lsn));

        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back must bind the service again and re-register the gravity listener that
        // gsensor had on.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(activity.connection));
        assertTrue(shadowOf(sensorManager).hasListener(activity.lsn));
        // Index 8 is the first payload byte, after 3 header and 5 address bytes; polling waits
        // about two seconds for the timer's next fly frame.
        for (int i = 0; i < 40 && lastAdvertOnAir()[8] != 0x66; i++) {
            Thread.sleep(50);
        }
        assertEquals(0x66, lastAdvertOnAir()[8]);  // the fly frame again, not the stop frame
    }

    @Test
    public void nothingIsSentWithBluetoothOff() {
        // Pausing first gives a known last advert, the stop frame.
        controller.pause();
        AdvertiseData stopFrame = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        shadowOf(adapter).setEnabled(false);
        ((BleAdvertiseService.BleAdvertiseBinder) service.onBind(null)).advertise(hex("6680800180000099"));
        shadowOf(adapter).setEnabled(true);
        // assertSame checks identity, so any new advert sent while Bluetooth was off would fail
        // here.
        assertSame(stopFrame, shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }
}
