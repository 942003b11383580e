/*
 * Builds the home screen from the home layout and shows each Bluetooth light as a CubeView placed
 * in a grid of slots, where sort ranks the cubes and hands them slots from the pos table. BLE
 * callbacks are re-posted to mHandler and drive each cube's lifecycle: a found device adds an
 * unconnected cube, a connection saves it through SqliteHelper and may merge it into a group with
 * the same gid, and a disconnection removes it. CubeView gestures connect a cube, toggle it, open
 * dialogs through the static cubeView field, or merge cubes dropped near each other. Light
 * commands are hex strings turned into bytes and written to the characteristic chosen by UUID, and
 * values from devices arrive in uiUpdateValue, which updates cube state and sends
 * BROADCAST_ACTION.
 */
package com.dalvovex.android.filllight.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalvovex.android.filllight.CustomizeView.AnimatorView.LevelImageView;
import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.adapter.DeviceListAdapter;
import com.dalvovex.android.filllight.bean.Cube;
import com.dalvovex.android.filllight.bluetooth.BleCallbacks;
import com.dalvovex.android.filllight.bluetooth.BleManager;
import com.dalvovex.android.filllight.bluetooth.MyDevice;
import com.dalvovex.android.filllight.ui.base.FlipperLayout;
import com.dalvovex.android.filllight.utils.SqliteHelper;
import com.dalvovex.android.filllight.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeActivity extends FLActivity implements CubeView.GestureCallback, BleCallbacks {
    /**
     * Created on the constructing thread, so every runnable posted here, including those from BLE
     * callbacks, runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Action of the broadcast sent after every characteristic value update.
     */
    public static final String BROADCAST_ACTION = "com.filllight.update";

    public DeviceListAdapter mAdapter;
    private LevelImageView fab;
    private Activity mActivity;
    private Context mContext;
    private View mHome;
    private View mMenu;
    private RecyclerView mDisplay;
    private View mCamera;
    private List<String> mDatas;
    private FlipperLayout.OnOpenListener mOnOpenListener;
    FrameLayout layout;
    View bg;

    /**
     * Top-level cubes on screen, both plain cubes and group cubes; members of a group live in that
     * group's own list, not here.
     */
    public List<CubeView> list = new ArrayList<>();

    /**
     * EXTRA and SPACE are pixel gaps of the grid; these start values are replaced by 5 dp each in
     * initCubes.
     */
    int EXTRA = 15;
    int SPACE = 15;
    int cubeWidth, cubeHeight;
    /**
     * Slot order for cubes after sorting: the cube at index i gets slot pos[i % 20]. It holds each
     * of the 20 slots 0 to 19 once, starting at the centre slots 9, 10, 5 and 6, so higher-ranked
     * cubes sit in the middle; a 21st cube wraps to slot 9 again.
     */
    int[] pos = {9, 10, 5, 6, 13, 14, 8, 11, 1, 2, 17, 18, 4, 7, 12, 15, 0, 3, 16, 19};

    /**
     * Order matters: findViewById must run first because it assigns layout, fab, mMenu and mCamera
     * and computes the grid sizes, which setListener, initEvent and later addCube calls use. list
     * and the static cubeView are reset before anything else.
     */
    public HomeActivity(Context context, Activity activity) {
        list.clear();
        cubeView = null;
        mActivity = activity;
        mContext = context;
        mHome = LayoutInflater.from(context).inflate(R.layout.home, null);
        findViewById();
        setListener();
        initEvent();

    }

    /**
     * Running number for default cube names; it only grows.
     */
    int count = 0;
    int actualWidth;

    /**
     * Sizes the grid from the screen height. Example on a 1920-pixel-high screen at density 3: 330
     * dp is 990 px, (1920 - 990) / 5 = 186 and 80 dp = 240, so actualWidth = 186, cubeWidth = 186
     * / 0.4 = 465 and cubeHeight = 465 * 183 / 187 = 455. A cube is drawn about 2.5 times wider
     * than the grid step, so neighbours overlap.
     */
    private void initCubes() {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        EXTRA=Utils.dip2px(mContext,5);
        SPACE=Utils.dip2px(mContext,5);

        int h1=Utils.dip2px(mContext,330);
        actualWidth=(int) Math.min((h-h1)/5.0,Utils.dip2px(mContext,80));
        cubeWidth = (int) (actualWidth / 0.4);
        cubeHeight = cubeWidth * 183 / 187;
        DIS=Utils.dip2px(mContext,25);
        // Left edge of slot column 0, centred on the screen width with the gap corrections
        // applied.
        startx = (int) (w / 2 - cubeWidth * 1.1 + EXTRA - SPACE * 3);
        starty = Utils.dip2px(mContext,0);
        // list is empty at construction, so this sort places nothing yet.
        sort();
    }

    /**
     * Looks for another connected cube (CONNECTED or ON) with the same non-zero group id and
     * merges this cube into it; a gid of 0 means ungrouped, so nothing is merged.
     */
    public void checkCombine(CubeView cubeView) {
        // Works on a copy because combine removes cubes from list while the loop runs. Every
        // matching cube is merged in turn, so more than one combine call can happen for a single
        // cube; pos only feeds the log line.
        List<CubeView> temp=new ArrayList<>();
        temp.addAll(list);
        if (cubeView.gid > 0) {
            int size = temp.size();
            int pos=-1;
            for (int i = 0; i < size; i++) {
                if (temp.get(i) == cubeView)
                    pos=i;
                else if (temp.get(i).gid == cubeView.gid && temp.get(i).state >= CubeView.CONNECTED) {
                    Log.i("state","combine:"+i+":"+pos+":"+temp.get(i).id);
                    combine(cubeView, temp.get(i), SqliteHelper.getInstance(mContext).getGroupName(cubeView.gid));
                }
            }
        }
    }

    private static final long SCANNING_TIMEOUT = 16 * 1000; /* 16 seconds */
    /**
     * Request code compared in onActivityResult.
     */
    private static final int ENABLE_BT_REQUEST_ID = 1;
    /**
     * Cube handed to DialogActivity and GroupDialogActivity; set by singleTap and longPress.
     */
    public static CubeView cubeView;

    /**
     * Characteristic id passed to getDefaultCharacteristic for every write and for notifications.
     */
    public static String UUID = "d001";

    /**
     * Orders list by state and signal level, then gives each cube its slot from pos and moves it
     * there; call it after any add, remove or merge so the slots stay filled from the centre.
     */
    void sort() {
        Collections.sort(list, new Comparator<CubeView>() {
            @Override
            public int compare(CubeView lhs, CubeView rhs) {
                // The comparator never returns 0 and is not symmetric for equal elements, so
                // ordering of cubes with the same state and level depends on the sort's traversal;
                // lit or connected cubes (CONNECTED or ON) with higher level move toward the
                // front, unconnected ones (below CONNECTED) toward the back.
                if ((lhs.getState() < CubeView.CONNECTED && rhs.getState() >= CubeView.CONNECTED) || (lhs.getLevel() < rhs.getLevel()) && rhs.getState() >= CubeView.CONNECTED)
                    return 1;
                else
                    return -1;
            }
        });
        // Example: after sorting five cubes, the first gets slot 9, then 10, 5, 6 and 13.
        for (int i = 0; i < list.size(); i++) {
            int p = pos[i % pos.length];
            CubeView cube = list.get(i);
            cube.pos = p;
            Point point = getXYByPos(p);
            cube.moveTo(point);
        }
    }

    /**
     * Grid of 4 columns; odd rows shift left and even columns shift down.
     */
    Point getXYByPos(int pos) {
        int col = pos % 4;
        int line = pos / 4;
        int x = startx + (EXTRA * 2 + actualWidth) * col;
        if (line % 2 == 1)
            x -= EXTRA * 2;
        int y = starty + line * (actualWidth + SPACE * 2);
        if (col % 2 == 0)
            y += EXTRA * 2;
        return new Point(x, y);
    }

    /**
     * Creates a cube view, sizes it and puts it at the slot's pixel position, registers this class
     * for its gestures and appends it to list. A null name yields a fixed prefix plus the next
     * count, so the third unnamed cube ends in 3.
     */
    public CubeView addCube(int pos, String name) {
        Point point = getXYByPos(pos);
        CubeView cube = new CubeView(mContext);
        // The view is added before its LayoutParams are read because addView supplies the
        // FrameLayout params that are cast and edited below.
        layout.addView(cube);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cube.getLayoutParams();
        p.leftMargin = point.x;
        p.topMargin = point.y;
        p.width = cubeWidth;
        p.height = cubeHeight;
        cube.setCallback(this);
        list.add(cube);
        cube.init();
        cube.pos = pos;
        cube.setName(name == null ? "光源" + (++count) : name);
        return cube;
    }

    /**
     * 通过ID查找控件
     */
    private void findViewById() {
        mMenu = mHome.findViewById(R.id.home_menu);
        mDisplay = (RecyclerView) mHome.findViewById(R.id.home_display);
        fab = (LevelImageView) mHome.findViewById(R.id.signal_search);
        mCamera = mHome.findViewById(R.id.camera);
        layout = (FrameLayout) mHome.findViewById(R.id.layout);
        bg = mHome.findViewById(R.id.bg);

        // The breathing animation and the grid sizes depend on bg and layout being found first.
        breathe();
        initCubes();
    }

    /**
     * Scales the background up by 2 % and back over 6 seconds on both axes, repeating forever.
     */
    private void breathe() {
        ObjectAnimator oa;
        ObjectAnimator oa1;
        oa = ObjectAnimator.ofFloat(bg, "scaleX", 1, 1.02f, 1);
        oa1 = ObjectAnimator.ofFloat(bg, "scaleY", 1, 1.02f, 1);
        oa.setDuration(6000);// 动画持续时间
        oa1.setDuration(6000);// 动画持续时间

        AnimatorSet as = new AnimatorSet();
        oa.setRepeatMode(ValueAnimator.RESTART);
        oa1.setRepeatMode(ValueAnimator.RESTART);

        oa.setRepeatCount(ValueAnimator.INFINITE);
        oa1.setRepeatCount(ValueAnimator.INFINITE);
        as.setDuration(6000);
        as.playTogether(oa, oa1);
        as.start();
    }

    /**
     * 事件监听
     */
    private void setListener() {
        // Opening the menu is delegated to the listener set through setOnOpenListener; with none
        // set a click does nothing.
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOpenListener != null) {
                    mOnOpenListener.open();
                }
            }
        });
    }

    /**
     * Finds the cube bound to a device by address. For a group only its members are searched, not
     * the group's own device; a plain cube is matched on its own device. Returns the member rather
     * than the group, and null when nothing matches.
     */
    CubeView findCubeByDevice(MyDevice device) {
        CubeView v = null;
        for (int i = 0; i < list.size(); i++) {
            v = list.get(i);
            if (v.list.size() > 0) {
                for (int i1 = 0; i1 < v.list.size(); i1++) {
                    CubeView cubeView1 = v.list.get(i1);
                    if (cubeView1.peri != null && cubeView1.peri.getAddress().equals(device.getAddress())) {
                        Log.i("state", "find device:" + i + "," + i1);
                        return cubeView1;
                    }
                }

            } else {
                if (v.peri != null && v.peri.getAddress().equals(device.getAddress())) {
                    Log.i("state", "find device:" + i);
                    return v;
                }
            }

        }
        return null;
    }

    /**
     * Reacts to a device dropping. A group member is taken out of the group, faded and
     * disconnected; when one member is left the group is broken up so that member stands alone
     * again. A plain cube is removed from list, disconnected and faded out, which also schedules a
     * sort and a short scan.
     */
    void removeCubeByDevice(MyDevice device) {
        CubeView v = null;
        for (int i = 0; i < list.size(); i++) {
            v = list.get(i);
            if (v.list.size() > 0) {
                for (int i1 = 0; i1 < v.list.size(); i1++) {
                    CubeView cubeView1 = v.list.get(i1);
                    if (cubeView1.peri != null && cubeView1.peri.getAddress().equals(device.getAddress())) {
                        v.list.remove(cubeView1);
                        cubeView1.fadeOut();
                        cubeView1.peri.disconnect();
                        if (v.list.size() == 1) {
                            Log.i("state", "break");
                            breakup(v);
                            return;
                        }
                    }
                }

            } else {
                if (v.peri != null && v.peri.getAddress().equals(device.getAddress())) {
                    list.remove(v);
                    v.peri.disconnect();
                    fadeout(v);
                    return;
                }
            }

        }
    }

    /**
     * Same removal as removeCubeByDevice but keyed by address, and a group member's device is not
     * disconnected here.
     */
    public void removeCubeByAddress(String address) {
        CubeView v = null;
        for (int i = 0; i < list.size(); i++) {
            v = list.get(i);
            if (v.list.size() > 0) {
                for (int i1 = 0; i1 < v.list.size(); i1++) {
                    CubeView cubeView1 = v.list.get(i1);
                    if (cubeView1.peri != null && cubeView1.peri.getAddress().equals(address)) {
                        v.list.remove(cubeView1);
                        cubeView1.fadeOut();
                        if (v.list.size() == 1) {
                            Log.i("state", "break");
                            breakup(v);
                            return;
                        }
                    }
                }

            } else {
                if (v.peri != null && v.peri.getAddress().equals(address)) {
                    list.remove(v);
                    v.peri.disconnect();
                    fadeout(v);
                    return;
                }
            }

        }
    }

    /**
     * Fades the cube out, sorts the remaining cubes two seconds later and then starts a short scan
     * so the device can be found again.
     */
    public void fadeout(final CubeView cube) {
        cube.fadeOut();
        delaySort(2000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanAuto();
            }
        }, 2000);
    }

    /**
     * A cube with a device is only disconnected here; its removal then follows from
     * uiDeviceDisconnected through removeCubeByDevice. A cube without a device is removed and
     * faded out at once. Cubes not in list are searched for inside groups, and a group left with
     * one member is broken up.
     */
    public void removeCubeByCube(CubeView cube) {
        if (list.contains(cube)) {
            if (cube.peri != null) {
                cube.peri.disconnect();
            } else {
                list.remove(cube);
                fadeout(cube);
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                CubeView v = list.get(i);
                if (v.list.size() > 0 && v.list.contains(cube)) {
                    if (cube.peri != null) {
                        cube.peri.disconnect();
                    } else {
                        v.list.remove(cube);
                        fadeout(cube);
                        if (v.list.size() == 1) {
                            breakup(v);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Next free slot by list size; with 3 cubes in list this is pos[3] = 6.
     */
    int findPos() {
        return pos[list.size() % pos.length];
    }

    /**
     * Setting the params again makes the layout place the view at the new margins.
     */
    public void setXY(CubeView cube, Point point) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cube.getLayoutParams();
        p.leftMargin = point.x;
        p.topMargin = point.y;
        cube.setLayoutParams(p);
    }

    /**
     * Recreates a group member as a standalone cube in the next slot, copies its data and state
     * from the old view, then places it at point, the group's position, so the next sort moves it
     * from there.
     */
    void resetCube(CubeView cube, Point point) {
        CubeView temp = addCubeByName(cube.getName());
        temp.clone(cube);
        temp.setState(cube.state);
        setXY(temp, point);
    }

    void turnonLight(CubeView c) {
        turnon(c);
        // Only a group (COMBINE) fans the command out to its members; a plain cube has just its
        // own device switched.
        if (c.getGstate() == CubeView.COMBINE) {
            c.setState(CubeView.ON);
            for (int i = 0; i < c.list.size(); i++) {
                turnon(c.list.get(i));
            }
        }
    }

    /**
     * A group copies its brightness to each member and calls itself for them; a plain cube writes
     * its brightness as two lowercase hex digits inside the command, so bright 50 gives
     * "0xa1060200321a".
     */
    public void setLight(final CubeView c) {
        if (c.getGstate() == CubeView.COMBINE) {
            for (int i = 0; i < c.list.size(); i++) {
                CubeView cube = c.list.get(i);
                cube.bright = c.bright;
                setLight(cube);
            }
        } else {
            writeData(c, "0xa1060200" + String.format("%02x", c.bright) + "1a");
        }

    }

    /**
     * As setLight, but a plain cube sends 100 - temper and then temper as two hex digits each;
     * temper 30 gives "0xa1070300461e1a".
     */
    public void setTemper(CubeView c) {
        if (c.getGstate() == CubeView.COMBINE) {
            for (int i = 0; i < c.list.size(); i++) {
                CubeView cube = c.list.get(i);
                cube.temper = c.temper;
                setTemper(cube);
            }
        } else {
            writeData(c, "0xa1070300" + String.format("%02x", 100 - c.temper) + String.format("%02x", c.temper) + "1a");
        }

    }

    /**
     * Unlike turnonLight, any cube with members switches them all off, whatever its group state.
     */
    void turnoffLight(CubeView c) {
        turnoff(c);
        if (c.list.size() > 0) {
            for (int i = 0; i < c.list.size(); i++) {
                turnoff(c.list.get(i));
            }
        }
    }

    /**
     * Reads the current position back from the margins set by addCube or setXY.
     */
    public Point getXY(CubeView cube) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cube.getLayoutParams();
        return new Point(p.leftMargin, p.topMargin);
    }

    /**
     * Only a group still in list is broken up: each member becomes a standalone cube at the
     * group's position, the group view is removed and sort assigns new slots.
     */
    public void breakup(CubeView cube) {
        if (cube.getGstate() != CubeView.COMBINE) return;
        if (!list.contains(cube)) return;
        list.remove(cube);
        for (int i = 0; i < cube.list.size(); i++) {
            resetCube(cube.list.get(i), getXY(cube));
        }
        layout.removeView(cube);
        sort();
    }

    /**
     * Detaches one light from a group and puts it back as its own cube; a group left with one
     * member is broken up, otherwise the cubes are sorted.
     */
    void breakupOne(CubeView parent, CubeView child) {
        if (!list.contains(parent)) return;
        // The light that leaves is stored without a group, so it doesn't rejoin when it reconnects.
        child.gid = 0;
        SqliteHelper.getInstance(mContext).updateItem(child);
        resetCube(child, getXY(parent));
        parent.removeView(child);
        parent.list.remove(child);
        if (parent.list.size() == 1)
            breakup(parent);
        else
            sort();
    }

    /**
     * Toggles on the cube's state: ON turns it off, any other state turns it on.
     */
    void switchLight(CubeView cube) {
        if (cube.getState() == CubeView.ON)
            turnoffLight(cube);
        else
            turnonLight(cube);
    }

    /**
     * Drops the leading "0x" and turns each pair of characters into one byte; "0xa1060100011a"
     * gives the six bytes a1 06 01 00 01 1a, where a1 becomes the signed byte -95. An odd trailing
     * character is ignored because the length is halved.
     */
    public byte[] parseHexStringToBytes(String shex) {
        shex = shex.substring(2);
        shex = shex.replaceAll("[^[0-9][a-f]]", "");
        byte[] data = new byte[shex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = Long.decode("0x" + shex.substring(i * 2, i * 2 + 2)).byteValue();
        }
        return data;
    }

    void turnoff(CubeView cube) {
        // The cube's state is updated before any device check, so a cube with no device still
        // shows as off (CONNECTED) and on (ON) in the interface.
        cube.setState(CubeView.CONNECTED);
        if (cube.peri == null)
            return;
        writeData(cube, "0xa1060100001a");
    }

    /**
     * Marks the cube ON before the device check, as turnoff does for CONNECTED.
     */
    void turnon(CubeView cube) {
        cube.setState(CubeView.ON);
        if (cube.peri == null)
            return;
        writeData(cube, "0xa1060100011a");
    }

    /**
     * Silently skips cubes with no device or whose device has no characteristic for UUID.
     */
    void writeData(CubeView cube, String data) {
        if (cube.peri == null)
            return;
        BluetoothGattCharacteristic characteristic = cube.peri.getDefaultCharacteristic(UUID);
        if (characteristic == null)
            return;

        cube.peri.writeDataToCharacteristic(characteristic, parseHexStringToBytes(data));
    }

    /**
     * Sends a fixed request to the cube's device once its services are known and sets needRead;
     * values coming back from the device are handled in uiUpdateValue.
     */
    void checkLight(CubeView cube) {
        if (cube.peri == null)
            return;
        MyDevice peri = cube.peri;
        BluetoothGattCharacteristic characteristic = peri.getDefaultCharacteristic(UUID);
        if (characteristic == null)
            return;
        peri.writeDataToCharacteristic(characteristic, parseHexStringToBytes("0xa1060401111a"));
        needRead = true;
    }

    /**
     * Adds a cube in the next free slot given by findPos.
     */
    CubeView addCubeByName(String name) {
        return addCube(findPos(), name);
    }

    /**
     * Checks only that the manifest requests the permission, not that it is granted; an unknown
     * package name gives false.
     */
    public boolean hasPermissionInManifest(Context context, String permissionName) {
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] declaredPermissions = packageInfo.requestedPermissions;
            if (declaredPermissions != null && declaredPermissions.length > 0) {
                for (String p : declaredPermissions) {
                    if (p.equals(permissionName)) {
                        return true;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    private void initEvent() {
        // Both branches start the capture intent; without the manifest entry the permission
        // request is sent and the camera is launched right away, without waiting for the answer.
        mCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasPermissionInManifest(mContext, Manifest.permission.CAMERA)) {
                    Intent it1 = new Intent();
                    it1.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    it1.addCategory(Intent.CATEGORY_DEFAULT);
                    mActivity.startActivity(it1);
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1);
                    Intent it1 = new Intent();
                    it1.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    it1.addCategory(Intent.CATEGORY_DEFAULT);
                    mActivity.startActivity(it1);
                }

            }
        });
        // The search button starts a manual scan.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan();
            }
        });
    }


    /**
     * Adds the timeout for scanning on the handler.
     */
    private void addScanningTimeout() {
        // After 16 seconds the manual scan ends: scanning stops, the icon resets, isScan clears
        // and every cube still marked not present is removed before the rest are sorted.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                BleManager bleManager = BleManager.getInstance(mContext);
                bleManager.stopScanning();
                fab.setImageResource(R.drawable.tab_button_search_refresh0);
                isScan = false;
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).exist) {
                        layout.removeView(list.get(i));
                        // i is stepped back because removal shifts the next cube into index i.
                        list.remove(i);
                        i--;
                    }

                }
                sort();
            }
        };
        mHandler.postDelayed(timeout, SCANNING_TIMEOUT);
    }

    /**
     * True only during a manual scan started by scan; it blocks a second scan and keeps scanAuto
     * from stopping it.
     */
    boolean isScan = false;

    /**
     * Performs a scan for the BTLE devices.
     */
    public void scan() {
        // A manual scan already running is not restarted and its timeout is not posted twice.
        if (isScan)
            return;
        // Unconnected cubes are marked absent; uiDeviceFound marks them present again if their
        // device is still seen, and the timeout removes the rest.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getState() == CubeView.UNCONNECT)
                list.get(i).exist = false;
        }
        fab.setImageResource(R.drawable.anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) fab.getDrawable();
        animationDrawable.start();

        addScanningTimeout();
        BleManager bleManager = BleManager.getInstance(mContext);
        bleManager.startScanning();
        isScan = true;
    }

    public void scanAuto() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                BleManager bleManager = BleManager.getInstance(mContext);
                if (!isScan)
                    bleManager.stopScanning();
            }
        };
        // Short background scan that stops itself after two seconds, unless a scan from the scan
        // button (isScan) is running then.
        mHandler.postDelayed(r, 2000);
        BleManager bleManager = BleManager.getInstance(mContext);
        bleManager.startScanning();


    }

    public View getView() {
        return mHome;
    }

    /**
     * Stores the listener called when the menu button is clicked.
     */
    public void setOnOpenListener(FlipperLayout.OnOpenListener onOpenListener) {
        this.mOnOpenListener = onOpenListener;
    }


    /**
     * Cancelling the Bluetooth enable request closes the activity; other results go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == ENABLE_BT_REQUEST_ID) {
            if (resultCode == Activity.RESULT_CANCELED) {
                btDisabled();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a message and closes the activity.
     */
    private void btDisabled() {
        Toast.makeText(this, "Sorry, BT has to be turned ON for us to work!", Toast.LENGTH_LONG).show();
        finish();
    }

    private void bleMissing() {
        Toast.makeText(this, "BLE Hardware is required but not available!", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Merges source into target in one of four ways, by which of them is already a group
     * (non-empty list). Group into group: target takes source's members and slot, all members get
     * target's gid and source leaves list. Group source and plain target: target joins source,
     * which takes target's slot and gid. Plain source and group target: source joins target with
     * target's gid. Two plain cubes: a new group cube is made at target's slot with both as
     * members. Each case saves gids and sorts 1.1 seconds later.
     */
    private void combine(CubeView source, CubeView target, String groupName) {
        if (source.list.size() > 0 && target.list.size() > 0) {
            target.addCubes(source.list);
            source.small();
            target.zoomIn1();
            target.pos = source.pos;
            for (int i = 0; i < target.list.size(); i++) {
                target.list.get(i).gid = target.gid;
            }
            SqliteHelper.getInstance(mContext).updateList(target.list);
            list.remove(source);
        } else if (source.list.size() > 0 && target.list.size() == 0) {
            source.addCube(target);
            target.small();
            list.remove(target);
            source.pos = target.pos;
            target.gid = source.gid;
            SqliteHelper.getInstance(mContext).updateItem(target);
            source.zoomIn1();
        } else if (target.list.size() > 0 && source.list.size() == 0) {
            target.addCube(source);
            source.small();
            target.zoomIn1();
            for (int i = 0; i < source.list.size(); i++) {
                source.list.get(i).gid = target.list.get(0).gid;
            }
            source.gid = target.gid;
            SqliteHelper.getInstance(mContext).updateItem(source);
            list.remove(source);
        } else {
            // The new group takes target's gid or, when target has none, the current time in
            // milliseconds; both members and the group share it, and the group name is stored
            // under it.
            CubeView cube = addCube(target.pos, groupName);
            cube.setLevel(5);
            cube.zoomOut();
            if (target.gid == 0)
                target.gid = System.currentTimeMillis();
            cube.gid = source.gid = target.gid;
            cube.addCube(source);
            cube.addCube(target);
            source.small();
            target.small();
            cube.pos = target.pos;
            cube.setGstate(CubeView.COMBINE);
            list.remove(target);
            list.remove(source);
            SqliteHelper.getInstance(mContext).updateList(cube.list);
            SqliteHelper.getInstance(mContext).insertGroup(cube.gid, groupName);
        }
        delaySort(1100);
    }

    /**
     * startx and starty are the pixel origin of slot 0; DIS is the drop distance that triggers a
     * merge, set to 25 dp in initCubes.
     */
    int startx, starty;
    int DIS = 0;

    /**
     * Merges the dropped cube into the first other cube with state at or above CONNECTED whose
     * top-left corner is closer than DIS. Example with DIS = 75: offsets 30 and 40 give distance
     * 50 and merge; 45 and 60 give 75, which is not closer, so the cube stays. Returns true when
     * merged.
     */
    @Override
    public boolean dragEnd(CubeView source) {
        Point p2 = getXY(source);

        int size = list.size();
        for (int i = 0; i < size; i++) {
            CubeView target = list.get(i);
            if (target.getState() >= CubeView.CONNECTED && target != source) {
                Point p1 = getXY(target);
                int x = p1.x;
                int y = p1.y;
                int dis = (int) Math.sqrt((Math.pow(p2.x - x, 2) + Math.pow(p2.y - y, 2)));
                if (dis < DIS) {
                    // Drag merges use a fixed group name.
                    combine(source, target, "组合1");
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Only cubes past CONNECTING can be toggled; the tap is reported as handled either way.
     */
    @Override
    public boolean doubleTap(CubeView cube) {
        if (cube.state > CubeView.CONNECTING)
            switchLight(cube);
        return true;
    }

    Runnable sortRunnable = null;

    /**
     * Debounces sorting: a new call cancels the pending sort, so calls in quick succession produce
     * one sort, delay milliseconds after the last call.
     */
    public void delaySort(int delay) {
        if (sortRunnable != null) {
            mHandler.removeCallbacks(sortRunnable);
        }
        sortRunnable = new Runnable() {
            @Override
            public void run() {
                sort();
                sortRunnable=null;
            }
        };
        mHandler.postDelayed(sortRunnable, delay);
    }

    /**
     * Tapping an unconnected cube starts connecting its device; tapping a connected or lit cube
     * opens DialogActivity with the cube shared through the static cubeView. Always returns false.
     */
    @Override
    public boolean singleTap(final CubeView cube) {
        if (cube.getState() == CubeView.UNCONNECT) {
            if (cube.peri != null) {
                cube.peri.connect();
                // If the connection has not reached CONNECTED within 15 seconds, the cube is faded
                // out and removed from view and from the list.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cube.state < CubeView.CONNECTED) {
                            list.remove(cube);
                            fadeout(cube);
                        }
                    }
                }, 15000);
            }
            cube.setState(CubeView.CONNECTING);
            Log.i("state", "connecting");
        } else if (cube.getState() == CubeView.CONNECTED || cube.getState() == CubeView.ON) {
                cubeView = cube;
                Intent it1 = new Intent(mContext, DialogActivity.class);
                mActivity.startActivity(it1);


        }

        return false;
    }

    /**
     * A long press on a group shares it through cubeView and opens GroupDialogActivity; other
     * cubes ignore it.
     */
    @Override
    public boolean longPress(CubeView cube) {
        if (cube.getGstate() == CubeView.COMBINE) {
            HomeActivity.cubeView = cube;
            Intent it1 = new Intent(mContext, GroupDialogActivity.class);
            mActivity.startActivity(it1);
        }
        return false;
    }

    /**
     * A cube with a device is disconnected and marked disconnected in SqliteHelper; otherwise each
     * member with a device is disconnected, all members are marked, and the cube fades out.
     */
    public void removeCube(CubeView cube) {
        if (cube.peri != null) {
            cube.peri.disconnect();
            SqliteHelper.getInstance(mContext).disconnect(cube);
        } else {
            for (int i = 0; i < cube.list.size(); i++) {
                if (cube.list.get(i).peri != null)
                    cube.list.get(i).peri.disconnect();
            }
            SqliteHelper.getInstance(mContext).disconnectList(cube.list);
            fadeout(cube);
        }
    }


    /**
     * Runs on mHandler. Only advertisement records whose hex text has "01D0" at characters 10 to
     * 13 are handled. A device already shown only updates its cube; a new one gets a cube in the
     * next slot with a level from rssi and stored data from SqliteHelper, and one stored with
     * connect above 0 is connected at once.
     */
    @Override
    public void uiDeviceFound(final MyDevice device, final int rssi, final byte[] record) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("state", "find cube1");

                final CubeView v = findCubeByDevice(device);
                final String bytes = Utils.bytes2HexString(record);
                Log.i("bytes", bytes);
                if (!bytes.substring(10, 14).equals("01D0"))
                    return;
                if (v != null) {
                    // A known cube that is unconnected is just marked as still present; a known
                    // cube already connected is reset to UNCONNECT on the next handler turn.
                    if (v.getState() == CubeView.UNCONNECT)
                        v.exist = true;
                    else
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (v.getState() >= CubeView.CONNECTED)
                                    v.setState(CubeView.UNCONNECT);
                            }
                        });
                    return;
                }

                int pos = findPos();
                final CubeView cube = addCube(pos, device.getName());
                cube.setLevel(rssiToLevel(rssi));
                cube.exist = true;

                cube.peri = device;

                // A device stored earlier keeps its id, name and group id, and isNew is cleared so
                // uiDeviceConnected updates its row rather than inserting one.
                Cube c = SqliteHelper.getInstance(mContext).getCube(device.getAddress());

                cube.setState(CubeView.UNCONNECT);
                if (c != null) {
                    cube.isNew = false;
                    cube.id = c.id;
                    cube.setName(c.name);
                    cube.gid = c.gid;
                    if (c.connect > 0) {
                        cube.peri.connect();
                        cube.setState(CubeView.CONNECTING);
                        Log.i("state", "connecting1");
                    }
                }

            }
        });

    }

    /**
     * A known cube becomes CONNECTED once; a repeat callback for a cube already CONNECTED returns
     * early. New cubes are inserted into SqliteHelper and the desktop of MainActivity is
     * refreshed; known ones are updated. It may then merge with its group, and a sort follows a
     * second later. An unknown device is disconnected.
     */
    @Override
    public void uiDeviceConnected(final MyDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("state", "find cube2");

                final CubeView v = findCubeByDevice(device);

                if (v != null) {
                    if (v.state == CubeView.CONNECTED)
                        return;

                    v.state = CubeView.CONNECTED;
                    if (v.isNew) {
                        SqliteHelper.getInstance(mContext).insertItem(v);
                        if (MainActivity.mInstance.mDesktop != null)
                            MainActivity.mInstance.mDesktop.update();
                    } else
                        SqliteHelper.getInstance(mContext).updateItem(v);
                    Log.i("state", "connected");
                    checkCombine(v);
                    delaySort(1000);
                } else
                    device.disconnect();
            }
        });
    }

    /**
     * Removal runs on mHandler through removeCubeByDevice.
     */
    @Override
    public void uiDeviceDisconnected(final MyDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeCubeByDevice(device);
            }
        });
    }

    /**
     * Runs on the caller's thread, not posted to mHandler. Sends the checkLight request, then
     * enables notifications on the UUID characteristic through setNotifyCharacteristic.
     */
    @Override
    public void uiAvailableServices(MyDevice device, List<BluetoothGattService> services) {
        CubeView cube = findCubeByDevice(device);
        Log.d("char", "chars");
        checkLight(cube);
        device.setNotifyCharacteristic(device.getDefaultCharacteristic(UUID));

    }

    /**
     * Set by checkLight after its request is written.
     */
    boolean needRead = false;

    @Override
    public void uiCharacteristicForService(MyDevice device, BluetoothGattService service,
                                           List<BluetoothGattCharacteristic> chars) {
        Log.d("char", "chars");
    }

    @Override
    public void uiSuccessfulWrite(MyDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic ch, String description) {
        Log.d("blue", "success");
    }

    @Override
    public void uiFailedWrite(MyDevice device, BluetoothGattService service,
                              BluetoothGattCharacteristic ch, String description) {
        Log.d("blue", "fail");
    }

    /**
     * Handles two frames starting with 0xfe and with data[2] equal to 4: data[1] 6 carries the on
     * state in data[4], and data[1] 0x0a carries the on state plus bright in data[6] and temper in
     * data[8]. A zero data[4] means CONNECTED, anything else ON. A broadcast follows every value,
     * matched or not.
     */
    @Override
    public void uiUpdateValue(final MyDevice peripheral, final BluetoothGattCharacteristic characteristic, int rssi) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = characteristic.getValue();
                if (data[0] == (byte) 0xfe && data[1] == 0x6 && data[2] == 4) {
                    CubeView v = findCubeByDevice(peripheral);
                    if (data[4] == 0) {
                        v.setState(CubeView.CONNECTED);
                        if (v.parent != null) {
                            v.parent.setState(CubeView.CONNECTED);
                        }

                    } else {
                        // A lit member sets its group ON only when no member is still CONNECTED,
                        // while a member going off sets the group CONNECTED right away.
                        v.setState(CubeView.ON);
                        if (v.parent != null) {
                            boolean allOn = true;
                            for (int i = 0; i < v.parent.list.size(); i++) {
                                if (v.parent.list.get(i).state == CubeView.CONNECTED) {
                                    allOn = false;
                                    break;

                                }
                            }

                            if (allOn)
                                v.parent.setState(CubeView.ON);
                        }
                    }
                } else if (data[0] == (byte) 0xfe && data[1] == 0xa && data[2] == 4) {
                    CubeView v = findCubeByDevice(peripheral);
                    if (data[4] == 0) {
                        v.setState(CubeView.CONNECTED);
                    } else {
                        v.setState(CubeView.ON);
                    }
                    v.temper=data[8];
                    v.bright=data[6];
                }

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION);
                mContext.sendBroadcast(intent);
            }
        });
    }



    /**
     * Updates the signal level of the cube for the device.
     */
    @Override
    public void uiNewRssiAvailable(MyDevice peripheral, int rssi) {
        findCubeByDevice(peripheral).setLevel(rssiToLevel(rssi));
    }

    /**
     * Maps signal strength in dBm to level 1 to 5: -55 or more gives 5, down to -67 gives 4, down
     * to -75 gives 3, down to -84 gives 2, lower gives 1; for example -70 gives 3 and -90 gives 1.
     */
    int rssiToLevel(int rssi) {
        if (rssi >= -55)
            return 5;
        else if (rssi >= -67)
            return 4;
        else if (rssi >= -75)
            return 3;
        else if (rssi >= -84)
            return 2;
        else
            return 1;

    }
}
