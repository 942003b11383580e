/*
 * Checks group naming by gid and that loading the cube list closes its cursor, each test on a
 * newly built helper.
 */
package com.dalvovex.android.filllight.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {
    private SqliteHelper db;

    @Before
    public void freshDatabase() {
        // Clearing the static instance makes getInstance build a new helper for this test's
        // application.
        SqliteHelper.helper = null;
        db = SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void groupsAreNamedRenamedAndRemovedByTheirOwnGid() {
        assertEquals("组合一", db.getGroupName(7));
        db.insertGroup(7, "Studio");
        db.insertGroup(8, "Stage");
        db.updateGroup(7, "Desk");
        assertEquals("Desk", db.getGroupName(7));
        assertEquals("Stage", db.getGroupName(8));
        db.removeGroup(7);
        assertEquals("组合一", db.getGroupName(7));
        assertEquals("Stage", db.getGroupName(8));
    }

    @Test
    public void loadingTheCubeListLeavesNoCursorOpen() {
        db.getCubeList();
        // An empty CloseGuard error list shows the query's cursor was closed.
        assertEquals(new ArrayList<Throwable>(), ShadowCloseGuard.getErrors());
    }
}
