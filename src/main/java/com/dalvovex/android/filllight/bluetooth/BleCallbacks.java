/*
 * Declares the events of scanning and of each light's GATT connection. BleManager holds one
 * implementation set through setCallback, and MyDevice calls it without a null check, so one must
 * be set before scanning or connecting.
 */
package com.dalvovex.android.filllight.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Events of the scan and of each light's GATT connection, raised by BleManager and MyDevice.
 */
public interface BleCallbacks {
    /**
     * Raised for every advertisement, repeats included; within one manager the same address yields
     * the same MyDevice, whose rssi field already equals the rssi given here.
     */
    void uiDeviceFound(MyDevice device, int rssi, byte[] record);

    void uiDeviceConnected(MyDevice device);

    void uiDeviceDisconnected(MyDevice device);

    void uiAvailableServices(MyDevice device, List<BluetoothGattService> services);

    void uiCharacteristicForService(MyDevice device, BluetoothGattService service,
                                    List<BluetoothGattCharacteristic> chars);

    void uiSuccessfulWrite(MyDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic ch, String description);

    void uiFailedWrite(MyDevice device, BluetoothGattService service,
                       BluetoothGattCharacteristic ch, String description);

    /**
     * rssi is the value last stored on the device, not one read for this change.
     */
    void uiUpdateValue(MyDevice device, BluetoothGattCharacteristic characteristic, int rssi);

    void uiNewRssiAvailable(MyDevice device, int rssi);
}
