/*
 * Scanner for Lollipop and later. It uses BluetoothLeScanner in low-latency mode with a filter on
 * the lock service UUID, so the platform drops other devices before the callback runs. Each
 * result's raw advertisement bytes then go through the shared base-class handling.
 */
package com.oblevex.justinkey.sdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SaltoDeviceScannerLollipop extends SaltoDeviceScannerBase {

    public SaltoDeviceScannerLollipop(Context context) throws SaltoException {
        super(context);
        // Supplies the main-looper handler the base class needs for its tick runnable and list
        // updates.
        mHandler = new Handler(mContext.getMainLooper());
        TAG = LogUtils.makeLogTag(SaltoDeviceScannerLollipop.class);
    }

    /**************************************************************
     *********************** BLUETOOTH SCANNING *******************
     **************************************************************/
    @Override
    public void scanSaltoLocksByIntervalForApiLevel() {
        // The adapter returns no scanner while Bluetooth is off; the stop method guards for that
        // case.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

        // Request scan mode: balanced, low_latency...
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // The platform filter matches the same UUID that SaltoGattAttributes names as the lock
        // service, so only lock advertisements reach the callback.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")).build();
        filters.add(scanFilter);

        // Stopping the scan later requires this same callback instance.
        scanner.startScan(filters, settings, scanCallback);
    }


    @Override
    public void stopLeScan() {
        // in case of android lollipop this is the new code for stopping the scanning
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Skipped when no scanner is available, so stopping while Bluetooth is off does nothing.
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    // Device scan callback.
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            int rssi = result.getRssi();
            BluetoothDevice bluetoothDevice = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();

            // Results without raw advertisement bytes cannot be parsed and are dropped.
            if (scanRecord == null || scanRecord.getBytes() == null) return;

            handleScanRecordOfDevice(rssi, bluetoothDevice, scanRecord.getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the default handling runs here. A scan that fails yields no results, so the
            // tick timer ends it and null is reported.
            super.onScanFailed(errorCode);
        }
    };

}
