package com.dalvovex.android.filllight.activity;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Point;
import android.widget.ImageView;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.bean.Cube;
import com.dalvovex.android.filllight.standin.StandInLight;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanConnectTest extends AppHarness {
    /**
     * The lights differ only in address, name and RSSI, which the first test maps to cube levels:
     * -50 gives level 5 and -90 gives level 1.
     */
    private final StandInLight a = new StandInLight("D0:01:00:00:00:01", "Lamp A", -50);
    private final StandInLight b = new StandInLight("D0:01:00:00:00:02", "Lamp B", -90);

    /**
     * Reads the resource the search icon's drawable was created from: the animation while a scan
     * runs, the first refresh frame once it stops.
     */
    private int searchIcon() {
        return shadowOf(((ImageView) home.getView().findViewById(R.id.signal_search)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aScanShowsLightsSizedBySignalAndItsTimeoutDropsUnseenCubes() {
        startMain();
        advertise(a, b);
        assertEquals(R.drawable.anim, searchIcon());
        assertEquals(5, cube("Lamp A").getLevel());
        assertEquals(1, cube("Lamp B").getLevel());
        idle(16000);
        assertFalse(scanning());
        assertEquals(R.drawable.tab_button_search_refresh0, searchIcon());
        assertEquals(2, home.list.size());

        // The second scan hears only Lamp A, so when it ends the unseen Lamp B cube is dropped.
        advertise(a);
        idle(16000);
        assertEquals(1, home.list.size());
        assertNotNull(cube("Lamp A"));
    }

    @Test
    public void anAdvertisementWithout01D0IsIgnored() {
        startMain();
        advertise();
        // Laid out like StandInLight's own record, but its service entry holds 0f 18 instead of 01
        // d0, so no cube may appear.
        byte[] other = {2, 1, 6, 3, 3, 0x0f, 0x18, 5, 9, 'B', 'a', 'n', 'd'};
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(a.device, -40, other);
        idle(100);
        assertTrue(home.list.isEmpty());
    }

    @Test
    public void aTappedLightPulsesConnectsIsStoredAndShowsItsStatus() {
        startMain();
        advertise(a);
        CubeView c = cube("Lamp A");
        c.onSingleTapConfirmed(null);
        assertEquals(CubeView.CONNECTING, c.getState());
        idle(500);
        assertTrue(a.isConnected());
        assertEquals(CubeView.CONNECTED, c.getState());
        Cube stored = SqliteHelper.getInstance(app).getCube(a.device.getAddress());
        assertEquals("Lamp A", stored.name);
        assertEquals(stored.id, c.id);
        assertEquals(1, main.mDesktop.getView().<android.widget.ListView>findViewById(R.id.desktop_display).getAdapter().getCount());
        assertArrayEquals(new byte[]{(byte) 0xa1, 6, 4, 1, 0x11, 0x1a}, a.received.get(0));
    }

    @Test
    public void aDoubleTapSwitchesAConnectedLightOnAndOff() {
        startMain();
        CubeView c = connect(a);
        c.onDoubleTap(null);
        idle(100);
        assertTrue(a.on);
        assertEquals(CubeView.ON, c.getState());
        c.onDoubleTap(null);
        idle(100);
        assertFalse(a.on);
        assertEquals(CubeView.CONNECTED, c.getState());
    }

    @Test
    public void aLightThatDoesNotConnectIn15SecondsFadesOut() {
        startMain();
        shadowOf(b.device).setGattConnectionInterceptor(gatt -> { });
        advertise(b);
        CubeView c = cube("Lamp B");
        c.onSingleTapConfirmed(null);
        // At 14 s the cube is still shown; by 18 s the 15 s timeout and its fade have passed.
        idle(14000);
        assertNotNull(c.getParent());
        idle(4000);
        assertNull(c.getParent());
        assertFalse(home.list.contains(c));
        advertise(b);
        assertEquals(CubeView.UNCONNECT, cube("Lamp B").getState());
    }

    @Test
    public void aCubeWhoseMoveAStatusReplyCutsShortStillRestsInItsSlot() {
        startMain();
        CubeView c = connect(a);
        Point slot = home.getXYByPos(13);
        // The state change lands mid-move, yet after 1.5 s the cube must rest at slot 13 with no
        // translation left over.
        c.moveTo(slot);
        c.setState(CubeView.CONNECTED);
        idle(1500);
        assertEquals(slot, home.getXY(c));
        assertEquals(0f, c.getTranslationX(), 0f);
    }

    @Test
    public void aRememberedLightTakesItsStoredNameAndGroupAndReconnects() {
        startMain();
        CubeView c = connect(a);
        c.setName("Desk");
        c.gid = 42;
        SqliteHelper.getInstance(app).updateItem(c);

        freshApp();
        startMain();
        advertise(a);
        idle(500);
        CubeView again = cube("Desk");
        assertEquals(42, again.gid);
        assertFalse(again.isNew);
        assertTrue(a.isConnected());
        assertEquals(CubeView.CONNECTED, again.getState());
    }

    @Test
    public void aLightThatGoesAwayFadesOutAndAShortRescanFollows() {
        startMain();
        CubeView c = connect(a);
        // Twenty seconds let the first scan end, so a scan running later must be the one the lost
        // connection started.
        idle(20000);
        assertFalse(scanning());
        a.goAway();
        // Robolectric's looper plays the 3 s fade out within this one idle, past the rescan's start.
        idle(10);
        assertFalse(home.list.contains(c));
        assertNull(c.getParent());
        assertTrue(scanning());
        idle(2000);
        assertFalse(scanning());
    }

    @Test
    public void brightnessAndTemperatureFramesCarryTheirValues() {
        startMain();
        CubeView c = connect(a);
        c.bright = 80;
        home.setLight(c);
        c.temper = 30;
        home.setTemper(c);
        idle(100);
        assertArrayEquals(new byte[]{(byte) 0xa1, 6, 2, 0, 80, 0x1a}, a.received.get(1));
        assertArrayEquals(new byte[]{(byte) 0xa1, 7, 3, 0, 70, 30, 0x1a}, a.received.get(2));
        assertEquals(80, a.bright);
        assertEquals(30, a.temper);
        assertEquals(80, c.bright);
        assertEquals(30, c.temper);
    }
}
