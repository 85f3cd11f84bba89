package com.oblevex.justinkey.sdk.ble;

/**
 * The service that MasterDeviceManagerApi binds.
 */
public class BluetoothLeService extends BluetoothLeServiceBase {
}
