/*
 * Feeds a RecyclerView of scanned BLE lights. Each light's icon is sized from a distance that is
 * estimated from its signal strength. Device, RSSI and advertisement record are kept in three
 * parallel lists that share one position. Taps and long presses are passed to a listener that the
 * host registers before binding.
 */
package com.dalvovex.android.filllight.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvovex.android.filllight.R;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> {
    /**
     * mDevices, mRSSIs and mRecords are indexed together; addDevice and clearList keep their
     * lengths equal.
     */
    private ArrayList<BluetoothDevice> mDevices;
    private ArrayList<Integer> mRSSIs;
    private ArrayList<byte[]> mRecords;
    private LayoutInflater mInflater;
    View convertView;
    /**
     * Layout position of the row bound most recently; it is overwritten on every bind.
     */
    public int pos = 0;
    /**
     * Path-loss exponent n and reference value A used by getDistance.
     */
    private static final double n_Value = 2.5;
    private static final double A_Value = 50;
    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
    public DeviceListAdapter(Activity c){
        mDevices = new ArrayList<BluetoothDevice>();
        mRecords = new ArrayList<byte[]>();
        mRSSIs = new ArrayList<Integer>();
        mInflater = c.getLayoutInflater();
    }
    public void addDevice(BluetoothDevice device,int rssi, byte[] b) {
        // A device already in the list is ignored, and its RSSI is not updated; BluetoothDevice
        // equality compares addresses.
        if(!mDevices.contains(device)) {
            mDevices.add(device);
            mRSSIs.add(rssi);
            mRecords.add(b);
        }
    }

    public void removeDevice(BluetoothDevice device, int r,byte[] b) {
        if (mDevices.contains(device)) {
            mDevices.remove(device);
            // Because r is an int, this calls List.remove(int) and removes the entry at index r.
            // The byte[] b is removed by reference, since arrays compare by identity.
            mRSSIs.remove(r);
            mRecords.remove(b);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mDevices.get(position);
    }

    public int getRssi(int position) {
        return mRSSIs.get(position);
    }

    public void clearList(){
        mDevices.clear();
        mRSSIs.clear();
        mRecords.clear();
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        convertView = mInflater.inflate(R.layout.fill_light_item,parent,false);
        MyViewHolder holder = new MyViewHolder(convertView);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The placeholder text is overwritten below with the device name, or "Unknown Device" if
        // the name is null or empty.
        holder.deviceName.setText("light");
        pos = holder.getLayoutPosition();

        BluetoothDevice device = mDevices.get(pos);
        final int rssi = mRSSIs.get(pos);

        String deviceName = device.getName();
        if (deviceName == null || deviceName.length() == 0)
            deviceName = "Unknown Device";

        // Icon size in pixels is bucketed by estimated distance: under 12 gives 500, under 24
        // gives 400, under 36 gives 300, under 48 gives 200, otherwise 100. For example, RSSI -70
        // gives about 6.3 and a 500 icon, and RSSI -80 gives about 15.8 and a 400 icon.
        double d = getDistance(rssi);

        ViewGroup.LayoutParams params=holder.tv.getLayoutParams();
        if(d<12){
            params.width=500;
            params.height=500;
        }else if (d<24){
            params.width=400;
            params.height=400;
        }else if (d<36){
            params.width=300;
            params.height=300;
        }
        else if (d<48){
            params.width=200;
            params.height=200;
        }
        else{
            params.width=100;
            params.height=100;
        }
        holder.tv.setLayoutParams(params);
        holder.deviceName.setText(deviceName);

        System.out.println(deviceName);
        System.out.println(rssi);
        System.out.println(getDistance(rssi));
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again at click time, so a row that has moved since
                    // binding still reports its current index.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);
                    holder.tv.setImageResource(R.drawable.button_connected_off_1);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView, pos);

                    if(mDevices.get(pos)==null)
                        return false;
                    holder.tv.setImageResource(R.drawable.button_connected_off_1);
                    // Returning false leaves the long press unconsumed, so a normal click may
                    // still follow it.
                    return false;
                }
            });
        }

    }

    /**
     * Its fields are looked up from the adapter's convertView, not from the view parameter. This
     * is correct only because onCreateViewHolder builds the holder right after inflating into that
     * field.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
         ImageView tv= (ImageView)convertView.findViewById(R.id.connected_ball);
         TextView deviceName = (TextView) convertView.findViewById(R.id.fill_light_item_all).findViewById(R.id.fill_light_item_name);
         public MyViewHolder(View view) {
                super(view);
            }
    }
    /**
     * d = 10^((|rssi| - A) / (10n)) = 10^((|rssi| - 50) / 25). RSSI -50 gives 1, and each further
     * 25 dB multiplies d by 10.
     */
    public static double getDistance(int rssi){
        return Math.pow(10d,((double)Math.abs(rssi)-A_Value)/(10*n_Value));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
