/*
 * Checks the app's start and exit paths: the launcher intro that opens the main screen after about
 * two seconds, the refusal without BLE hardware, the location request and Bluetooth switch-on,
 * exit by a second back press within a second, and the crash handler that logs a crash and passes
 * it to the handler that was installed before it.
 */
package com.dalvovex.android.filllight.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalvovex.android.filllight.utils.CrashHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHarness {
    @Test
    public void theLauncherIntroOpensTheMainScreenAndBackClosesIt() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppStartActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<AppStartActivity> intro = Robolectric.buildActivity(AppStartActivity.class, launch).setup();
        // 2.1 s of looper time passes the intro's delay, so the main screen has been started and
        // the intro finishes.
        idle(2100);
        assertEquals(MainActivity.class.getName(), shadowOf(intro.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.get().isFinishing());

        // Pressing back during the intro finishes it and also cancels the pending start: even past
        // the delay nothing is started.
        AppStartActivity other = Robolectric.buildActivity(AppStartActivity.class, launch).create().start().resume().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        idle(2100);
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void withoutBleHardwareTheMainScreenSaysSoAndCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("BLE Hardware is required but not available!", ShadowToast.getTextOfLatestToast());
        assertTrue(m.isFinishing());
    }

    @Test
    public void startAsksForLocationAndSwitchesBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        startMain();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(adapter.isEnabled());
        // Exactly one activity was started for result during start; it is discarded here so the
        // check below proves there was no second.
        shadowOf(main).getNextStartedActivityForResult();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(adapter).setEnabled(false);
        // With the adapter off again, init asks the system to enable Bluetooth.
        main.init();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void backTwiceWithinASecondExits() throws InterruptedException {
        startMain();
        main.onBackPressed();
        assertEquals("再按一次返回鍵退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A real sleep, not idle, puts the next press outside the one-second window, so it counts
        // as a new first press and only the press after it exits.
        Thread.sleep(1100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theCrashHandlerLogsACrashAndHandsItOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            CrashHandler.getInstance().init(app);
            // Even after two init calls the crash reaches the earlier handler exactly once and
            // CrashHandler stays installed; finally restores the handler so later tests are not
            // affected.
            CrashHandler.getInstance().init(app);
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(1, handedOn.size());
            assertSame(boom, handedOn.get(0));
            assertSame(boom, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
