/*
 * Wraps the system Bluetooth adapter as a process-wide singleton on the application context. Each
 * scan result goes to mScanCallback, which finds or creates the MyDevice for that address, stores
 * its signal strength and passes it to the one registered BleCallbacks. MyDevice reaches the same
 * callback later through getCallback. The callback is invoked without a null check, so setCallback
 * must come before scanning or connecting.
 */
package com.dalvovex.android.filllight.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one link to the Bluetooth adapter: scans for lights and keeps one MyDevice per
 * address, so a light keeps its connection across scans.
 */
public class BleManager {
    /**
     * Setting this to null makes the next getInstance build a fresh manager with an empty device
     * map.
     */
    public static BleManager instance = null;

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BleCallbacks mCallback;
    private Map<String, MyDevice> mDevices = new HashMap<>();

    private BleManager(Context context) {
        mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null; checkBleHardwareAvailable then
        // reports false, and startScanning and stopScanning need it non-null.
        if (mBluetoothManager != null)
            mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    public static BleManager getInstance(Context c) {
        if (instance == null)
            instance = new BleManager(c.getApplicationContext());
        return instance;
    }

    public void setCallback(BleCallbacks callback) {
        mCallback = callback;
    }

    BleCallbacks getCallback() {
        return mCallback;
    }

    public boolean checkBleHardwareAvailable() {
        if (mBluetoothManager == null || mBluetoothAdapter == null)
            return false;
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBtEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void startScanning() {
        mBluetoothAdapter.startLeScan(mScanCallback);
    }

    public void stopScanning() {
        mBluetoothAdapter.stopLeScan(mScanCallback);
    }

    /**
     * Disconnects and closes the connection of every light seen.
     */
    public void close() {
        // Devices stay in the map, so a later scan returns the same MyDevice and connect opens a
        // new gatt for it.
        for (MyDevice device : mDevices.values()) {
            device.close();
        }
    }

    private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            MyDevice myDevice = mDevices.get(device.getAddress());
            if (myDevice == null) {
                myDevice = new MyDevice(mContext, device, BleManager.this);
                mDevices.put(device.getAddress(), myDevice);
            }
            myDevice.rssi = rssi;
            mCallback.uiDeviceFound(myDevice, rssi, scanRecord);
        }
    };
}
