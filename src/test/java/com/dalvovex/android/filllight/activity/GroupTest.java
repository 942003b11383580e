/*
 * Tests grouping by dragging one cube onto another on the home grid, using lights at distinct
 * addresses. drag hands a cube's own scroll and touch handlers the offset between two cubes' grid
 * positions, with 2000 ms idles before and after so the grid settles. The checks cover the
 * combined cube and the gid stored for each light, commands reaching every member, and the group's
 * state. They also cover rebuilding after a restart, and ungrouping from the group dialog or when
 * a member leaves.
 */
package com.dalvovex.android.filllight.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.standin.StandInLight;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GroupTest extends AppHarness {
    private final StandInLight a = new StandInLight("D0:01:00:00:00:01", "Lamp A", -50);
    private final StandInLight b = new StandInLight("D0:01:00:00:00:02", "Lamp B", -60);
    private final StandInLight x = new StandInLight("D0:01:00:00:00:03", "Lamp X", -70);

    /** Drags the source cube by its touch gestures onto the target cube. */
    private void drag(CubeView source, CubeView target) {
        idle(2000);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // The offset is target minus source from getXY: a source at (0, 0) and a target at (300,
        // 0) give a move of (300, 0).
        int dx = home.getXY(target).x - home.getXY(source).x, dy = home.getXY(target).y - home.getXY(source).y;
        // The down sits at the origin and the move and up at the offset, so the events carry the
        // whole drag without touch dispatch.
        source.onScroll(down, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0), 0, 0);
        source.onTouch(source, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
        idle(2000);
    }

    private CubeView group(StandInLight... lights) {
        startMain();
        CubeView first = connect(lights[0]);
        for (int i = 1; i < lights.length; i++)
            drag(connect(lights[i]), i == 1 ? first : home.list.get(0));
        return home.list.get(0);
    }

    private long gidOf(StandInLight light) {
        return SqliteHelper.getInstance(app).getCube(light.device.getAddress()).gid;
    }

    @Test
    public void aCubeDraggedOntoAnotherMakesAGroupThatSwitchesDimsAndRenamesAll() {
        CubeView g = group(a, b);
        assertEquals(1, home.list.size());
        assertEquals(2, g.list.size());
        assertEquals(CubeView.COMBINE, g.getGstate());
        assertEquals("组合1", g.getName());
        // A positive gid, written to both lights' rows and keying a row in the group table.
        assertTrue(g.gid > 0);
        assertEquals(g.gid, gidOf(a));
        assertEquals(g.gid, gidOf(b));
        assertEquals("组合1", SqliteHelper.getInstance(app).getGroupName(g.gid));

        g.onDoubleTap(null);
        idle(100);
        assertTrue(a.on && b.on);
        assertEquals(CubeView.ON, g.getState());
        // Values are set on the group cube and applied through home, which is expected to pass
        // them to both members.
        g.bright = 60;
        home.setLight(g);
        g.temper = 20;
        home.setTemper(g);
        idle(100);
        assertEquals(60, a.bright);
        assertEquals(60, b.bright);
        assertEquals(20, a.temper);
        assertEquals(20, b.temper);

        g.onSingleTapConfirmed(null);
        Intent it = shadowOf(main).getNextStartedActivity();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, it).setup().get();
        ListView members = (ListView) dialog.findViewById(R.id.list);
        assertEquals(View.VISIBLE, members.getVisibility());
        assertEquals(2, members.getAdapter().getCount());
        // A background tap commits the new name to the group table by gid.
        dialog.findViewById(R.id.connected_device_name).performClick();
        ((EditText) dialog.findViewById(R.id.connected_edit_name)).setText("Studio");
        dialog.findViewById(R.id.bg).performClick();
        assertEquals("Studio", SqliteHelper.getInstance(app).getGroupName(g.gid));
    }

    @Test
    public void aGroupDroppedOnAnotherGroupPutsAllItsLightsUnderTheOthersGid() {
        StandInLight y = new StandInLight("D0:01:00:00:00:04", "Lamp Y", -80);
        CubeView g = group(a, b);
        drag(connect(y), connect(x));
        // Takes whichever of the two cubes is not g, without relying on list order after the
        // second group forms.
        CubeView h = home.list.get(home.list.get(0) == g ? 1 : 0);
        // Dropping a group on a group moves all four lights under g's gid, leaving g as the only
        // cube.
        drag(h, g);
        assertEquals(1, home.list.size());
        assertEquals(4, g.list.size());
        for (StandInLight light : new StandInLight[]{a, b, x, y})
            assertEquals(g.gid, gidOf(light));
    }

    @Test
    public void aGroupShowsOnOnlyWhenNoMemberIsOff() {
        CubeView g = group(a, b);
        CubeView memberA = g.list.get(0), memberB = g.list.get(1);
        // Members are switched one at a time through home, and the group's state is read after
        // each change.
        home.turnonLight(memberA);
        idle(100);
        assertEquals(CubeView.CONNECTED, g.getState());
        home.turnonLight(memberB);
        idle(100);
        assertEquals(CubeView.ON, g.getState());
        home.turnoffLight(memberA);
        idle(100);
        assertEquals(CubeView.CONNECTED, g.getState());
    }

    @Test
    public void reconnectingGroupedLightsRejoinTheirGroupBesideAThirdLight() {
        long gid = group(a, b).gid;
        connect(x);

        // Runs freshApp mid-test to rebuild the singletons as on a restart; the stored rows, with
        // a's and b's gid, are expected to remain.
        freshApp();
        startMain();
        // b advertises before a, and x is unrelated; the 3000 ms idle lets all three come back.
        advertise(b, a, x);
        idle(3000);
        assertEquals(2, home.list.size());
        CubeView g = cube("组合1");
        assertEquals(gid, g.gid);
        assertEquals(2, g.list.size());
        // A lone light's cube has an empty member list.
        assertEquals(0, cube("Lamp X").list.size());
    }

    @Test
    public void theGroupDialogUngroupsTheLights() {
        CubeView g = group(a, b);
        long gid = g.gid;
        g.onLongPress(null);
        GroupDialogActivity dialog = Robolectric.buildActivity(GroupDialogActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.list)).getAdapter().getCount());
        dialog.findViewById(R.id.pop_button_ungroup).performClick();
        assertTrue(dialog.isFinishing());
        idle(2000);
        assertFalse(home.list.contains(g));
        assertNotNull(cube("Lamp A"));
        assertNotNull(cube("Lamp B"));
        assertEquals(0, gidOf(a));
        assertEquals(0, gidOf(b));
        assertEquals("组合一", SqliteHelper.getInstance(app).getGroupName(gid));
    }

    @Test
    public void aMemberLeavesByItsLeaveButtonAndAGroupOfOneDissolves() {
        CubeView g = group(a, b, x);
        assertEquals(3, g.list.size());
        g.onLongPress(null);
        GroupDialogActivity dialog = Robolectric.buildActivity(GroupDialogActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView members = (ListView) dialog.findViewById(R.id.list);
        idle(100);
        // A row's leave icon stays hidden until that row is clicked.
        assertEquals(View.GONE, members.getChildAt(0).findViewById(R.id.ungroup_icon).getVisibility());
        // Only the first leaver's address is kept, to check its row's gid afterwards.
        String leaver = g.list.get(0).peri.getAddress();
        // Each pass clicks the top row, then its leave icon. Three members become two, then one,
        // and a group of one finishes the dialog and splits into three lone cubes.
        for (int left = 2; left >= 1; left--) {
            idle(100);
            View row = members.getChildAt(0);
            members.performItemClick(row, 0, 0);
            idle(100);
            row.findViewById(R.id.ungroup_icon).performClick();
            assertEquals(left, g.list.size());
        }
        assertTrue(dialog.isFinishing());
        idle(2000);
        assertFalse(home.list.contains(g));
        assertEquals(3, home.list.size());
        assertEquals(0, SqliteHelper.getInstance(app).getCube(leaver).gid);
    }

    @Test
    public void aGroupMemberThatGoesAwayLeavesAndAGroupOfOneDissolves() {
        CubeView g = group(a, b);
        // The departed light's cube is removed outright, and the remaining member stands alone.
        a.goAway();
        idle(100);
        assertFalse(home.list.contains(g));
        assertNull(cube("Lamp A"));
        assertNotNull(cube("Lamp B"));
    }
}
