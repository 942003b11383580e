package com.dalvovex.android.filllight.activity;

import android.content.Intent;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.bean.Cube;
import com.dalvovex.android.filllight.standin.StandInLight;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanConnectTest extends AppHarness {
    @Test
    public void aTappedLightConnectsIsStoredAndShowsItsStatus() {
        startMain();
        StandInLight a = new StandInLight("D0:01:00:00:00:01", "Lamp A", -50);
        CubeView c = connect(a);
        assertTrue(a.isConnected());
        assertEquals(CubeView.CONNECTED, c.getState());
        Cube stored = SqliteHelper.getInstance(app).getCube(a.device.getAddress());
        assertEquals("Lamp A", stored.name);
        assertEquals(stored.id, c.id);
        c.onDoubleTap(null);
        idle(100);
        assertTrue(a.on);
        assertEquals(CubeView.ON, c.getState());
    }
}
