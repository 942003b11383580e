/*
 * Hosts the app's single screen: a sliding FlipperLayout that holds a 100dp-wide Desktop menu next
 * to the full-size HomeActivity view. onCreate first asks for location permission and tries to
 * switch Bluetooth on. It then builds HomeActivity, registers it as the BleManager callback and
 * starts a scan before laying out the views. The static mInstance lets other activities reach
 * mHomeActivity until onDestroy clears it and ends the process.
 */
package com.dalvovex.android.filllight.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.bluetooth.BleManager;
import com.dalvovex.android.filllight.menu.Desktop;
import com.dalvovex.android.filllight.ui.base.FlipperLayout;
import com.dalvovex.android.filllight.utils.Utils;

public class MainActivity extends FLActivity implements FlipperLayout.OnOpenListener {
    /**
     * Set at the start of onCreate and nulled in onDestroy; GroupDialogActivity reads it to reach
     * mHomeActivity.
     */
    public static MainActivity mInstance;
    // Menu items
    public HomeActivity mHomeActivity;
    public Desktop mDesktop;
    private static final long SCANNING_TIMEOUT = 5 * 1000; /* 5 seconds */
    private static final int ENABLE_BT_REQUEST_ID = 1;
    private long mExitTime;
    private static final int INTERVAL = 2000;
    private int mViewPosition;
    BleManager bleManager=null;
    long preTime = 0;
    private boolean mScanning = false;
    private FlipperLayout mRoot;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        checkBlePermission();//检查位置权限
        checkBleDevice();//检查蓝牙是否启用
        // HomeActivity has to exist before openBle, which passes it to BleManager as the callback,
        // and before scan() and the layout code use it.
        mHomeActivity = new HomeActivity(this,this);
        mDesktop = new Desktop(this,this);
        openBle();
        mHomeActivity.scan();
        mRoot = new FlipperLayout(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mRoot.setLayoutParams(params);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(Utils.dip2px(MainActivity.this, 100), ViewGroup.LayoutParams.MATCH_PARENT);
        // The Desktop menu goes in first at 100dp wide, then the home view fills the parent;
        // open() slides the layout to show the menu.
        mRoot.addView(mDesktop.getView(), params1);
        mRoot.addView(mHomeActivity.getView(), params);
        setContentView(mRoot);

        setListener();
        init();
    }
    public void openBle()
    {
        bleManager  = BleManager.getInstance(this);
        bleManager.setCallback(mHomeActivity);
        // 检测当前手机是否支持ble 蓝牙,如果不支持退出程序
        if (!bleManager.checkBleHardwareAvailable()) {
           bleMissing();
        }

    }


    /**
     * Request code 1 here matches the only case handled in onRequestPermissionsResult; that
     * handler just logs the outcome.
     */
    public void checkBlePermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionCheck!= PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
        else{Log.i("tag","已申请权限");}
    }

    @Override
    public void onBackPressed() {
        // A second back press within 1000 ms exits; otherwise a toast is shown and the time is
        // recorded. For example, presses 800 ms apart exit, but presses 1500 ms apart only show
        // the toast again.
        if (System.currentTimeMillis()-preTime < 1000) {
            super.onBackPressed();
            return;
        } else {
            Utils.toast(MainActivity.this, "再按一次返回鍵退出");
            preTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("tag","同意申请");
                }
                else {
                    Log.i("tag","拒绝申请");
                }
                break;
        }
    }
    private void checkBleDevice(){
        // Turns Bluetooth on directly if the adapter exists and is disabled.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager!=null){
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // enable() only asks the adapter to start switching on, so a true result does not mean
        // Bluetooth is already on when the next line runs.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (!mBluetoothAdapter.enable()) {
                    Log.i("tag","蓝牙打开失败");
                }else{
                    Log.i("tag","蓝牙已打开");
                }
            }
        }else{
            Log.i("tag","同意申请");
        }}
    }


    private void setListener() {
        mHomeActivity.setOnOpenListener(this);
        mRoot.setOnUgcShowListener(new FlipperLayout.onUgcShowListener() {
            @Override
            public void show() {
            }
        });
    }



    @Override
    public void open() {
        // Opens the menu only when the layout is closed, so repeated requests while it is open do
        // nothing.
        if (mRoot.getScreenState() == FlipperLayout.SCREEN_STATE_CLOSE) {
            mRoot.open();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // System.exit ends the whole process after the BLE connection is closed and the static
        // instance is cleared.
        bleManager.close();
        mInstance = null;
        System.exit(0);
    }

    protected void init() {
        // Enables BT if necessary
        if (bleManager.isBtEnabled() == false) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, ENABLE_BT_REQUEST_ID);
        }
        mScanning = true;
    }
    // Bluetooth handling
    private void btDisabled() {
        Toast.makeText(this, "Sorry, BT has to be turned ON for us to work!", Toast.LENGTH_LONG).show();
        finish();
    }
    // Bluetooth handling
    private void bleMissing() {
        Toast.makeText(this, "BLE Hardware is required but not available!", Toast.LENGTH_LONG).show();
        finish();
    }
}
