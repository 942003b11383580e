/*
 * Base for the screen tests: freshApp clears the app's static singletons and reports BLE as
 * present, and the helpers drive the screens and lights through Robolectric. Each step ends with
 * idle so that work posted or delayed on the main looper runs before assertions. startMain must
 * run first, since advertise, cube and connect read the home screen it sets.
 */
package com.dalvovex.android.filllight.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.bluetooth.BleManager;
import com.dalvovex.android.filllight.standin.StandInLight;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's main screen as the phone would, with BLE present, and drives stand-in lights.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    Application app;
    MainActivity main;
    HomeActivity home;

    @Before
    public void freshApp() {
        // Statics outlive a single test; clearing them makes every test, or a later freshApp
        // within one, build new instances against the current Application.
        SqliteHelper.helper = null;
        BleManager.instance = null;
        MainActivity.mInstance = null;
        HomeActivity.cubeView = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = main.mHomeActivity;
        idle(100);
        return main;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms, running each task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(View v, float x, float y) {
        // Down and up at the same point and time, so views see a tap without movement.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    boolean scanning() {
        // A scan counts as running while any LE scan callback is registered on the default
        // adapter.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** The lights advertise to a running scan; the search button starts one when none runs. */
    void advertise(StandInLight... lights) {
        if (!scanning())
            home.getView().findViewById(R.id.signal_search).performClick();
        for (StandInLight light : lights)
            light.advertise();
        idle(100);
    }

    CubeView cube(String name) {
        for (CubeView c : home.list)
            if (name.equals(c.getName()))
                return c;
        return null;
    }

    /** Advertises a light and taps its cube, which connects it. */
    CubeView connect(StandInLight light) {
        advertise(light);
        CubeView c = cube(light.name);
        // The cube's tap handler is called directly, with no event.
        c.onSingleTapConfirmed(null);
        idle(500);
        return c;
    }
}
