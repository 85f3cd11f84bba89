/*
 * The Bluetooth operations that version managers receive from MasterDeviceFactory; call initialize
 * before connect. Characteristics come from getSupportedGattServices, which returns null until
 * discovery finishes.
 */
package com.oblevex.justinkey.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface IBluetoothLeService {
    boolean initialize();

    boolean connect(String address);

    void disconnect();

    void close();

    List<BluetoothGattService> getSupportedGattServices();

    boolean readCharacteristic(BluetoothGattCharacteristic characteristic);

    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);
}
