// Stand-in (stubs/): a Bluetooth LE fill light, a device, on Robolectric's Bluetooth shadows.
package com.dalvovex.android.filllight.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth LE fill light (a device), built on Robolectric's Bluetooth shadows. It
 * advertises service 0xD001 with its name, accepts the app's GATT connection, keeps its own on/off,
 * brightness and temperature from the frames that the app writes, and answers each frame with a
 * status notification built from that state.
 */
public class StandInLight {
    public static final UUID D001 = UUID.fromString("0000d001-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    public int rssi;
    public boolean on;
    public int bright = 50, temper = 50;
    /** Every frame that the app wrote, in order. */
    public final ArrayList<byte[]> received = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ch;
    private boolean notifying;

    public StandInLight(String address, String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Sends one advertisement to every scan that the app has running. */
    public void advertise() {
        byte[] n = name.getBytes();
        byte[] record = Arrays.copyOf(new byte[]{2, 1, 6, 3, 3, 1, (byte) 0xd0, (byte) (n.length + 1), 9}, 9 + n.length);
        System.arraycopy(n, 0, record, 9, n.length);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            cb.onLeScan(device, rssi, record);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The light goes away, as one switched off at the wall: its connection drops. */
    public void goAway() {
        if (gatt != null)
            shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(D001, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ch = new BluetoothGattCharacteristic(D001, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ch);
        app = shadow.getGattCallback();
        // Only the five callbacks below reach the app. Any other callback, such as a
        // characteristic read or an MTU change, stops here, whereas a real connection would
        // deliver it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getValue().clone());
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }
        });
        // A phone reports the connection later, on another thread: here on the next main-looper turn.
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Decodes a frame a1 LEN CMD .. 1a, updates the light and answers with its status. */
    private void receive(byte[] f) {
        received.add(f);
        if (f.length < 6 || f[0] != (byte) 0xa1 || f[f.length - 1] != 0x1a)
            return;
        boolean full = false;
        if (f[2] == 1) {
            on = f[4] == 1;
        } else if (f[2] == 2) {
            bright = f[4] & 0xff;
            full = true;
        } else if (f[2] == 3 && f.length >= 7) {
            temper = f[5] & 0xff;
            full = true;
        } else if (f[2] != 4) {
            return;
        }
        byte state = (byte) (on ? 1 : 0);
        byte[] reply = full
                ? new byte[]{(byte) 0xfe, 0x0a, 4, 0, state, 0, (byte) bright, 0, (byte) temper, 0x1a}
                : new byte[]{(byte) 0xfe, 0x06, 4, 0, state, 0x1a};
        handler.post(() -> {
            // A reply is posted for later, so it is dropped if notifications are off or the link
            // has gone by then.
            if (!notifying || !isConnected())
                return;
            ch.setValue(reply);
            app.onCharacteristicChanged(gatt, ch, reply);
        });
    }
}
