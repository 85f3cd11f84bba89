/*
 * Runs the process against a found device with a key, an allowed retry count and a callback for
 * the outcome.
 */
package com.oblevex.justinkey.sdk.ble;

import android.bluetooth.BluetoothDevice;

import com.oblevex.justinkey.sdk.model.SaltoAccessKey;

interface IMasterDeviceManager {
    void startProcess(BluetoothDevice device, SaltoAccessKey saltoKey, int retryCount, IMasterDeviceManagerStartProcessCallback callback);
}
