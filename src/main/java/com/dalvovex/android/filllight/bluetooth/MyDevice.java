/*
 * Owns one light's BluetoothGatt. connect opens it, and the GATT callback starts service discovery
 * once connected. It reports services, write results, notifications and RSSI to the BleManager's
 * callback, and on disconnection closes the gatt and clears the field. Characteristics and the
 * notify descriptor are addressed by 16-bit UUIDs expanded into the Bluetooth base UUID. Lookup,
 * notify, write and disconnect do nothing, or return null, while no gatt is held.
 */
package com.dalvovex.android.filllight.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * A scanned light: its GATT connection, and the events of that connection handed on to the
 * BleManager's callbacks.
 */
public class MyDevice {
    /**
     * %s takes four hex digits; "2902" gives 00002902-0000-1000-8000-00805f9b34fb, the standard
     * Client Characteristic Configuration descriptor.
     */
    private static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
    private static final UUID CCC_DESCRIPTOR = UUID.fromString(String.format(BASE_UUID, "2902"));

    private Context mContext;
    private BluetoothDevice mDevice;
    private BleManager mManager;
    private BluetoothGatt mGatt;
    /**
     * Written by BleManager on each scan result and by onReadRemoteRssi, and passed along with
     * every notification.
     */
    int rssi;

    MyDevice(Context context, BluetoothDevice device, BleManager manager) {
        mContext = context;
        mDevice = device;
        mManager = manager;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    public void connect() {
        // The gatt is stored at once, before the connection completes, so disconnect and close can
        // act on a pending attempt.
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Drops the connection; the gatt is closed once the disconnection is reported, so a second
     * call does nothing.
     */
    public void disconnect() {
        if (mGatt != null)
            mGatt.disconnect();
    }

    void close() {
        BluetoothGatt gatt = mGatt;
        // The field is cleared first, so a repeated close, or one after the disconnect callback
        // cleared it, does nothing.
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Finds the discovered characteristic with the given 16-bit UUID, such as "d001".
     */
    public BluetoothGattCharacteristic getDefaultCharacteristic(String uuid) {
        if (mGatt == null)
            return null;
        // "d001" becomes 0000d001-0000-1000-8000-00805f9b34fb. The first service holding it wins.
        // Before discovery finishes there are no services, so the result is null.
        UUID full = UUID.fromString(String.format(BASE_UUID, uuid));
        for (BluetoothGattService service : mGatt.getServices()) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(full);
            if (ch != null)
                return ch;
        }
        return null;
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic ch) {
        if (ch == null || mGatt == null)
            return;
        // This only routes incoming notifications to onCharacteristicChanged. Writing the enable
        // value to the 2902 descriptor asks the light to send them; a characteristic without that
        // descriptor gets only the local half.
        mGatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    public void writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] data) {
        if (mGatt == null)
            return;
        ch.setValue(data);
        // Completion arrives later through onCharacteristicWrite as uiSuccessfulWrite or
        // uiFailedWrite.
        mGatt.writeCharacteristic(ch);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mManager.getCallback().uiDeviceConnected(MyDevice.this);
                // uiDeviceConnected fires before discovery, so characteristic lookups return null
                // until uiAvailableServices arrives.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                // Cleared only if it is still the current gatt, so one opened by a newer connect
                // is kept.
                if (mGatt == gatt)
                    mGatt = null;
                mManager.getCallback().uiDeviceDisconnected(MyDevice.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery raises no service events.
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;
            mManager.getCallback().uiAvailableServices(MyDevice.this, gatt.getServices());
            for (BluetoothGattService service : gatt.getServices()) {
                mManager.getCallback().uiCharacteristicForService(MyDevice.this, service, service.getCharacteristics());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                mManager.getCallback().uiSuccessfulWrite(MyDevice.this, ch.getService(), ch, "written");
            else
                mManager.getCallback().uiFailedWrite(MyDevice.this, ch.getService(), ch, "write failed: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mManager.getCallback().uiUpdateValue(MyDevice.this, ch, rssi);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;
            // The parameter shadows the field, so the field is named through MyDevice.this.
            MyDevice.this.rssi = rssi;
            mManager.getCallback().uiNewRssiAvailable(MyDevice.this, rssi);
        }
    };
}
