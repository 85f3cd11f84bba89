/*
 * Scanner for API 18 and later that uses the adapter's startLeScan with an unfiltered callback.
 * Every advertisement is passed to the base class, which picks out lock devices by their service
 * record.
 */
package com.oblevex.justinkey.sdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class SaltoDeviceScannerJellyBean extends SaltoDeviceScannerBase {

    public SaltoDeviceScannerJellyBean(Context context) throws SaltoException {
        super(context);
        // Scheduling needs a main-looper handler that the base class does not create; ticks and
        // list updates both run on that thread.
        mHandler = new Handler(context.getMainLooper());
        // TAG is static and shared, so constructing this scanner changes the tag in the logs of
        // every scanner.
        TAG = LogUtils.makeLogTag(SaltoDeviceScannerJellyBean.class);
    }

    /**************************************************************
     *********************** BLUETOOTH SCANNING *******************
     **************************************************************/
    @Override
    public void scanSaltoLocksByIntervalForApiLevel() {
        // Starts an unfiltered scan; the same callback object must be passed to stop it.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void stopLeScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // The base class applies the scanning gate, the service check and the path loss
            // ranking.
            handleScanRecordOfDevice(rssi, device, scanRecord);
        }
    };

}
