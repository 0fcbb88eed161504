/*
 * Robolectric tests that walk through the app's screens: the main screen asking for Bluetooth and
 * opening each other screen, the help pager, the settings return button, the test controller
 * feeding its service, and a start on a phone with no Bluetooth. bindRealService is shared with
 * ControllerActivityTest so that activities which bind a service talk to a real instance. The
 * service-backed test reads the service's private fields by reflection and polls them, because the
 * data arrives from another thread.
 */
package com.weltelix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Does the host's part: bindService hands the connection the real service's binder. */
    static <T extends Service> T bindRealService(Class<T> serviceClass) {
        // The service is created and started first, so its binder already exists before any
        // activity binds.
        T service = Robolectric.setupService(serviceClass);
        // Registered for an explicit intent naming serviceClass; onBind runs once here with a null
        // intent and its result is the binder handed out.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), serviceClass),
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(null));
        return service;
    }

    @Test
    public void startAsksForBluetoothAndOpensEachScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof MainApplication);
        ShadowActivity shadow = shadowOf(activity);

        // setupActivity has already run start-up, so the enable request is queued by the time it
        // is read.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the request must not close the screen; it must show the toast checked next.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("需开启蓝牙", ShadowToast.getTextOfLatestToast());

        int[] buttons = {R.id.helpBtn, R.id.settingBtn, R.id.startBtn};
        Class<?>[] screens = {HelpActivity.class, SettingActivity.class, ControllerActivity.class};
        // buttons[i] pairs with screens[i]; each click must start exactly that screen as the next
        // started activity.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void helpPagesThroughFourPagesAndCloses() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = activity.findViewById(R.id.helpViewpager);
        // The adapter's count is the fragment list's size, so the screen must supply four
        // fragments.
        assertEquals(4, pager.getAdapter().getCount());
        // Pages are labelled from 1 while pager positions start at 0.
        assertEquals("Fragment Index:1", pageText(pager));
        // Jumping without a smooth scroll and then idling the main looper lets the pager create
        // and attach the fourth page's fragment before its view is read.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fragment Index:4", pageText(pager));

        activity.findViewById(R.id.returnBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the text of the fragment at the current position; getItem returns the list's fragment,
     * whose view exists only once the pager has attached it.
     */
    private static String pageText(ViewPager pager) {
        HelpPagerAdapter adapter = (HelpPagerAdapter) pager.getAdapter();
        TextView text = adapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.txt_content);
        return text.getText().toString();
    }

    @Test
    public void settingsReturnButtonCloses() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        activity.findViewById(R.id.returnBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testControllerFeedsTheServiceAndStopsItsThread() throws Exception {
        // The service is set up before the activity, so the activity's bindService during setup
        // receives this service's binder.
        TestControllerService service = bindRealService(TestControllerService.class);
        ActivityController<TestControllerActivity> controller =
                Robolectric.buildActivity(TestControllerActivity.class).setup();
        // Runs work the activity posted to the main thread during setup.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("i=0", waitForData(service, "i=0"));
        controller.pause().stop().restart().start().resume();  // leave and come back
        // The data read after the activity comes back must move on from i=0 to i=1.
        assertEquals("i=1", waitForData(service, "i=1"));

        // Destroying the activity must end the service's worker thread; join waits at most two
        // seconds.
        controller.pause().stop().destroy();
        Thread thread = ReflectionHelpers.getField(service, "testControllerThread");
        thread.join(2000);
        assertFalse(thread.isAlive());

        ActivityController<TestControllerActivity> second = Robolectric.buildActivity(TestControllerActivity.class).setup();
        // Passes if a disconnect followed by destroy throws nothing.
        second.get().connection.onServiceDisconnected(null);  // the service's process died
        second.pause().stop().destroy();
    }

    @Test
    public void startsOnAPhoneWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no adapter the screen must not ask to enable Bluetooth at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ((BleAdvertiseService.BleAdvertiseBinder) Robolectric.setupService(BleAdvertiseService.class).onBind(null))
                .advertise(new byte[8]);
    }

    /**
     * Polls up to 40 times at 50 ms, about two seconds, and returns the last value read even if it
     * never matched, so the assertion shows what arrived.
     */
    private static String waitForData(TestControllerService service, String expected) throws InterruptedException {
        String data = "";
        for (int i = 0; i < 40 && !data.equals(expected); i++) {
            Thread.sleep(50);
            data = ReflectionHelpers.getField(service, "receiveData");
        }
        return data;
    }
}
