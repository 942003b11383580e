/*
 * Drives the side menu through the FlipperLayout that holds it beside the home view. It checks
 * what the menu's rows and links reach: the grid, the database, and the About and update screens,
 * plus the home screen's camera button. Activities started by a click are recorded, not shown, and
 * read back in order with getNextStartedActivity. The About and update screens are built on their
 * own, without the main screen.
 */
package com.dalvovex.android.filllight.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.standin.StandInLight;
import com.dalvovex.android.filllight.ui.base.FlipperLayout;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppHarness {
    @Test
    public void theMenuOpensFromItsButtonClosesOnATapOnHomeAndOpensAboutAndUpdate() {
        startMain();
        View menu = main.mDesktop.getView();
        // The menu's view is a direct child of the flipper, so its parent is the flipper.
        FlipperLayout root = (FlipperLayout) menu.getParent();
        home.getView().findViewById(R.id.home_menu).performClick();
        idle(500);
        assertEquals(FlipperLayout.SCREEN_STATE_OPEN, root.getScreenState());
        // After 500 ms the 300 ms slide is done, so home sits one menu width to the right, within
        // half a pixel.
        assertEquals(menu.getWidth(), home.getView().getX(), 0.5);
        // With menu width W and home at x W, a tap at W/2 lies left of home's edge and passes
        // through, while one at W + 50 lands on home and closes.
        tap(root, menu.getWidth() / 2f, 100);
        assertEquals(FlipperLayout.SCREEN_STATE_OPEN, root.getScreenState());
        tap(root, menu.getWidth() + 50, 100);
        idle(500);
        assertEquals(FlipperLayout.SCREEN_STATE_CLOSE, root.getScreenState());
        assertEquals(0, home.getView().getX(), 0.5);

        menu.findViewById(R.id.about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.update_check).performClick();
        assertEquals(CheckUpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredLightIsDeletedFromTheMenuTheGridAndTheDatabase() {
        startMain();
        StandInLight a = new StandInLight("D0:01:00:00:00:01", "Lamp A", -50);
        connect(a);
        ListView rows = (ListView) main.mDesktop.getView().findViewById(R.id.desktop_display);
        idle(100);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("Lamp A", ((TextView) row.findViewById(R.id.desktop_item_name)).getText().toString());
        View delete = row.findViewById(R.id.desktop_item_icon);
        // The delete icon shows only after its row is clicked, and a click on the container hides
        // it again.
        assertEquals(View.GONE, delete.getVisibility());
        rows.performItemClick(row, 0, 0);
        idle(100);
        assertEquals(View.VISIBLE, delete.getVisibility());
        main.mDesktop.getView().findViewById(R.id.container).performClick();
        idle(100);
        assertEquals(View.GONE, delete.getVisibility());

        rows.performItemClick(row, 0, 0);
        idle(100);
        delete.performClick();
        // Deleting from the menu removes the database row, unlike the dialog's disconnect, which
        // keeps it with connect 0.
        idle(3000);
        assertEquals(0, rows.getAdapter().getCount());
        assertNull(cube("Lamp A"));
        assertFalse(a.isConnected());
        assertNull(SqliteHelper.getInstance(app).getCube(a.device.getAddress()));
    }

    @Test
    public void theAboutTextIsIndentedByTwoCharactersAndBackCloses() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        TextView content = (TextView) about.findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        // Two leading characters are prepended and coloured transparent by a single span ending at
        // 2, so the text appears indented while the rest equals the resource string.
        assertEquals(about.getString(R.string.about_text), text.toString().substring(2));
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.TRANSPARENT, spans[0].getForegroundColor());
        assertEquals(2, text.getSpanEnd(spans[0]));
        about.findViewById(R.id.back_menu).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void checkUpdateClosesWithItsBackButton() {
        CheckUpdateActivity check = Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
        check.findViewById(R.id.back_menu).performClick();
        assertTrue(check.isFinishing());
    }

    @Test
    public void theCameraButtonAsksForTheCameraAndOpensImageCapture() {
        startMain();
        // Takes any activity started for a result during startup off the queue, so the next read
        // sees the camera's intent.
        shadowOf(main).getNextStartedActivityForResult();
        home.getView().findViewById(R.id.camera).performClick();
        // One click both requests only the camera permission and starts the capture intent.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    }
}
