/*
 * Each device appears once in the list. A new advertisement replaces that device's entry, so the
 * path loss is always the latest seen. Callers sort with their own comparator and then read
 * entries by index.
 */
package com.oblevex.justinkey.sdk.ble;

import android.bluetooth.BluetoothDevice;

import com.oblevex.commons.model.tuple.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The scan candidates, one per device, each with the path loss of its latest advertisement.
 */
class LeDeviceListAdapter {

    /**
     * x holds the path loss and y the device. Order follows insertion until sort is called.
     */
    private final List<Tuple<Integer, BluetoothDevice>> mLeDevices = new ArrayList<Tuple<Integer, BluetoothDevice>>();

    public void addDevice(int pathLoss, BluetoothDevice device) {
        Tuple<Integer, BluetoothDevice> candidate = new Tuple<Integer, BluetoothDevice>(pathLoss, device);
        for (int i = 0; i < mLeDevices.size(); i++) {
            // BluetoothDevice equality compares addresses. A device seen again keeps its position:
            // if device A at index 0 reappears with path loss 70, index 0 now holds 70.
            if (mLeDevices.get(i).y.equals(device)) {
                mLeDevices.set(i, candidate);
                return;
            }
        }
        mLeDevices.add(candidate);
    }

    /**
     * The comparator chooses the order; for example, ascending path loss puts the nearest device
     * at getDevice(0). Later adds are appended, so the list needs sorting again after them.
     */
    public void sort(Comparator<Tuple<Integer, BluetoothDevice>> comparator) {
        Collections.sort(mLeDevices, comparator);
    }

    /**
     * Nothing shows the list, so there is no one to tell.
     */
    public void notifyDataSetChanged() {
    }

    public void clear() {
        mLeDevices.clear();
    }

    public int getCount() {
        return mLeDevices.size();
    }

    /**
     * Unboxes the stored Integer; i must be below getCount or the list throws
     * IndexOutOfBoundsException.
     */
    public int getDevicePathLoss(int i) {
        return mLeDevices.get(i).x;
    }

    public BluetoothDevice getDevice(int i) {
        return mLeDevices.get(i).y;
    }
}
