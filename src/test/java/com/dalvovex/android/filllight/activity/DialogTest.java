/*
 * Tests DialogActivity for a single light. After the harness connects Lamp A, a second single tap
 * on its cube records an intent for the dialog, and the dialog is built from it. The checks cover
 * its labels, switch and ring, and how it follows changes made on the cube. They then cover
 * renaming and the disconnect button, each checked against the cube, the light, the database and
 * the menu.
 */
package com.dalvovex.android.filllight.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.bean.Cube;
import com.dalvovex.android.filllight.standin.StandInLight;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DialogTest extends AppHarness {
    private final StandInLight a = new StandInLight("D0:01:00:00:00:01", "Lamp A", -50);
    private CubeView c;
    private DialogActivity dialog;

    private void openDialog() {
        startMain();
        c = connect(a);
        // The first tap, in connect, connected the light; this second one is expected to open the
        // dialog.
        c.onSingleTapConfirmed(null);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), it.getComponent().getClassName());
        // Robolectric records started intents instead of launching them, so the dialog is built by
        // hand.
        dialog = Robolectric.buildActivity(DialogActivity.class, it).setup().get();
        idle(100);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theDialogSwitchesDimsAndTintsTheLightAndFollowsItsStatus() {
        openDialog();
        assertEquals("Lamp A", text(R.id.connected_device_name));
        assertEquals("亮度：20%", text(R.id.bright));
        assertEquals("色温：6500k", text(R.id.temper));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.unconnected_ball).getVisibility());

        dialog.findViewById(R.id.connect_switch).performClick();
        idle(100);
        assertTrue(a.on);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.connected_ball).getVisibility());
        assertEquals(R.drawable.pop_button_switch_on,
                shadowOf(((ImageView) dialog.findViewById(R.id.connect_switch)).getDrawable()).getCreatedFromResId());

        View ring = dialog.findViewById(R.id.connected_ball_view);
        // Half the width serves as both x and y of the centre, so the ring is taken to be square;
        // x 2 on the middle row lies just inside its left edge.
        float centre = ring.getWidth() / 2f;
        tap(ring, 2, centre);
        idle(100);
        // The edge tap changes brightness only and the centre tap temperature only, each seen on
        // the cube, the light and the label.
        assertEquals(100, c.bright);
        assertEquals(100, a.bright);
        assertEquals("亮度：100%", text(R.id.bright));
        tap(ring, centre, centre);
        idle(100);
        assertEquals(50, c.temper);
        assertEquals(50, a.temper);
        assertEquals("色温：4600k", text(R.id.temper));

        // The double tap is made on the cube, not in the dialog; the dialog is expected to follow
        // the light's new state.
        c.onDoubleTap(null);
        idle(100);
        assertFalse(a.on);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.unconnected_ball).getVisibility());
        assertEquals(R.drawable.pop_button_switch_off,
                shadowOf(((ImageView) dialog.findViewById(R.id.connect_switch)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theDialogRenamesAndDisconnectsTheLight() {
        openDialog();
        dialog.findViewById(R.id.connected_device_name).performClick();
        EditText edit = (EditText) dialog.findViewById(R.id.connected_edit_name);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Desk");
        // Action code 0 plays the keyboard's action key; the name then reaches the cube, the
        // label, the database row and, after idle, the first menu row.
        edit.onEditorAction(0);
        assertEquals("Desk", c.getName());
        assertEquals("Desk", text(R.id.connected_device_name));
        assertEquals(View.GONE, edit.getVisibility());
        Cube stored = SqliteHelper.getInstance(app).getCube(a.device.getAddress());
        assertEquals("Desk", stored.name);
        idle(100);
        View row = main.mDesktop.getView().<android.widget.ListView>findViewById(R.id.desktop_display).getChildAt(0);
        assertEquals("Desk", ((TextView) row.findViewById(R.id.desktop_item_name)).getText().toString());

        dialog.findViewById(R.id.connected_device_name).performClick();
        edit.setText("Shelf");
        // A background tap also commits the pending edit, with no editor action.
        dialog.findViewById(R.id.bg).performClick();
        assertEquals("Shelf", SqliteHelper.getInstance(app).getCube(a.device.getAddress()).name);

        dialog.findViewById(R.id.pop_button_disname).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog finishes at once, but the light is checked only after 3000 ms; its row stays
        // with connect 0 while its cube leaves the grid.
        idle(3000);
        assertFalse(a.isConnected());
        assertEquals(0, SqliteHelper.getInstance(app).getCube(a.device.getAddress()).connect);
        assertFalse(home.list.contains(c));
    }
}
