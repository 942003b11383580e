/*
 * Exercises two RecyclerView adapters and two custom views without a running screen: the home
 * adapter's starting rows and long-press removal, the device list's merging of repeated devices,
 * naming and icon sizes, the search button's level cycle and the dragged image's clamping to its
 * parent.
 */
package com.dalvovex.android.filllight.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvovex.android.filllight.CustomizeView.AnimatorView.LevelImageView;
import com.dalvovex.android.filllight.CustomizeView.ImageView.MoveImageView;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.activity.AboutUsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersAndViewsTest {
    private Activity activity;

    @Before
    public void start() {
        // The activity only supplies a themed context for the adapters and views.
        activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    }

    /**
     * Measuring and laying out by hand makes the RecyclerView bind its rows at once, so the tests
     * read them as children; 4000 px is tall enough for the rows they read.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 4000);
        return rv;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.fill_light_item_name)).getText().toString();
    }

    @Test
    public void theHomeAdapterShowsATAndALongPressRemovesARow() {
        HomeAdapter adapter = new HomeAdapter(activity);
        final List<Integer> pressed = new ArrayList<>();
        adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
            public void onItemClick(View view, int position) { }

            public void onItemLongClick(View view, int position) {
                pressed.add(position);
            }
        });
        RecyclerView rv = show(adapter);
        // A new HomeAdapter already holds 20 rows, the first two named A and B.
        assertEquals(20, adapter.getItemCount());
        assertEquals("A", name(rv.getChildAt(0)));
        assertEquals("B", name(rv.getChildAt(1)));
        // The long press is consumed, so lifting the finger is no click on the removed row.
        assertTrue(rv.getChildAt(1).performLongClick());
        assertEquals(1, (int) pressed.get(0));
        assertEquals(19, adapter.getItemCount());
    }

    @Test
    public void theDeviceListNamesUnknownDevicesAndSizesIconsByDistance() {
        DeviceListAdapter adapter = new DeviceListAdapter(activity);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice near = bt.getRemoteDevice("D0:01:00:00:00:01");
        shadowOf(near).setName("Lamp A");
        adapter.addDevice(near, -50, new byte[0]);
        adapter.addDevice(bt.getRemoteDevice("D0:01:00:00:00:02"), -85, new byte[0]);
        // Adding the near device again, now at -90, adds no row; its icon stays 500 px wide
        // against 300 px for the -85 device, and the nameless device shows as Unknown Device.
        adapter.addDevice(near, -90, new byte[0]);
        RecyclerView rv = show(adapter);
        assertEquals(2, adapter.getItemCount());
        assertEquals("Lamp A", name(rv.getChildAt(0)));
        assertEquals("Unknown Device", name(rv.getChildAt(1)));
        assertEquals(500, rv.getChildAt(0).findViewById(R.id.connected_ball).getLayoutParams().width);
        assertEquals(300, rv.getChildAt(1).findViewById(R.id.connected_ball).getLayoutParams().width);
    }

    @Test
    public void theSearchButtonCyclesItsLevelsAndTheMoveImageStaysInItsBox() {
        LevelImageView level = new LevelImageView(activity);
        level.setMaxLevel(3);
        // With a maximum of 3 the level runs 0, 1, 2 and the third step wraps back to 0.
        level.nextLevel();
        level.nextLevel();
        assertEquals(2, level.getImageLevel());
        level.nextLevel();
        assertEquals(0, level.getImageLevel());

        MoveImageView move = new MoveImageView(activity, null);
        FrameLayout box = new FrameLayout(activity);
        box.addView(move);
        box.layout(0, 0, 1000, 600);
        move.layout(100, 100, 200, 200);
        move.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
        // Dragging from (150,150) to (170,140) shifts the 100 px view by +20, -10, so its left
        // goes 100 to 120 and its top 100 to 90.
        move.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 170, 140, 0));
        assertEquals(120, move.getLeft());
        assertEquals(90, move.getTop());
        // Far drags are clamped to the 1000 × 600 box: left at most 1000 - 100 = 900, top at least
        // 0, then left at least 0 and top at most 600 - 100 = 500, with the size unchanged.
        move.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, -500, 0));
        assertEquals(900, move.getLeft());
        assertEquals(0, move.getTop());
        move.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -5000, 5000, 0));
        assertEquals(0, move.getLeft());
        assertEquals(500, move.getTop());
        assertEquals(100, move.getWidth());
    }
}
