/*
 * Shared scanning logic for finding nearby locks. Platform subclasses deliver raw advertisement
 * bytes to handleScanRecordOfDevice. That method keeps devices advertising the lock service,
 * ranked by estimated path loss, in a list that is changed only on the main thread. A tick
 * runnable on mHandler checks the list every 500 ms, ends the scan when a close device appears or
 * a time limit passes, and reports the head of the list or null.
 */
package com.oblevex.justinkey.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.oblevex.commons.model.tuple.Tuple;
import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinkey.sdk.Config;
import com.oblevex.justinkey.sdk.ble.SaltoDeviceScanner.MasterDeviceManagerDiscoverPeripheralsCallback;
import com.oblevex.justinkey.sdk.exceptions.SaltoErrorCodes;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

abstract class SaltoDeviceScannerBase {

    // Constants
    private final int TX_DEFAULT_POWER_LEVEL = -8;

    // Intervals
    protected float LoopCheckInterval = 500.0f; // millis

    protected float timerMaxCount;
    protected int timerCount;
    /**
     * A connect-anyway limit of 2000 / 500 = 4 ticks. From then on any listed device is accepted
     * even if it is far.
     */
    protected float timerMaxForConnectIfFoundCount = 2000.0f / LoopCheckInterval;

    /**
     * Maximum path loss, in dB, for a device to end the scan at once as close enough.
     */
    protected float threshold = 50;

    // LifeCycle
    protected MasterDeviceManagerDiscoverPeripheralsCallback discoverPeripheralsCallback;
    protected Context mContext;
    protected Handler mHandler;

    // LE communication objects.
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Gate for incoming results. Results that arrive while it is false are dropped, both at
     * delivery and again when the posted list update runs.
     */
    protected boolean mScanning;
    protected static String TAG = LogUtils.makeLogTag(SaltoDeviceScannerLollipop.class);

    // Adapter for holding devices found through scanning.
    protected LeDeviceListAdapter mLeDeviceListAdapter;

    /**************************************************************
     ************************** LIFECYCLE *************************
     **************************************************************/

    public SaltoDeviceScannerBase(Context context) throws SaltoException {
        // Fails fast with distinct errors when the hardware has no Bluetooth adapter or Bluetooth
        // is switched off.
        mContext = context;

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            throw new SaltoException(SaltoErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR);
        }

        if (!mBluetoothAdapter.isEnabled()) {
            throw new SaltoException(SaltoErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR);
        }

        if (mLeDeviceListAdapter == null) {
            mLeDeviceListAdapter = new LeDeviceListAdapter();
        } else {
            mLeDeviceListAdapter.clear();
        }
    }

    /**
     * Stops the radio scan and empties the list. A pending tick still runs and will find the list
     * empty.
     */
    public void onPause() {
        mScanning = false;
        stopLeScan();
        mLeDeviceListAdapter.clear();
    }

    /**
     * Replaces the list after a pause. Results from an earlier scan are not carried over.
     */
    public void onResume() {
        mLeDeviceListAdapter = new LeDeviceListAdapter();
    }

    /**
     * Runs on the scan callback's thread. Only the list update is moved to the main looper, where
     * the tick runnable also reads the list.
     */
    protected void handleScanRecordOfDevice(int rssi, final BluetoothDevice device, byte[] scanRecord) {
        if (!mScanning) return;

        // Ignore non-negative RSSI values
        if (rssi >= 0) return;

        LogUtils.LOGD(TAG, String.format("New LE Device: %s @ %d", device.getName(), rssi));

        // Check if this is one of our Salto Locks
        int txPowerLevel = TX_DEFAULT_POWER_LEVEL; // default
        boolean found = false;
        List<AdRecord> scanRecordArray = AdRecord.parseScanRecord(scanRecord);
        if (scanRecordArray.size() == 0) {
            LogUtils.LOGD(TAG, "Scan Record Empty");
        } else {
            LogUtils.LOGD(TAG, "Scan Record: " + TextUtils.join(",", scanRecordArray));
        }

        Iterator<AdRecord> iter = scanRecordArray.iterator();
        while (iter.hasNext()) {
            AdRecord ad = iter.next();
            // Type 0x07 is the complete 128-bit service UUID list and 0x0A is the Tx power record
            // in the Bluetooth advertising format. The device counts only if it advertises the
            // lock service.
            if (ad.getType() == 0x07 && Arrays.equals(Config.SALTO_GATT_SERVICE_RAW, AdRecord.getServiceUUID128(ad))) {
                found = true;
            } else if (ad.getType() == 0x0a) {
                txPowerLevel = AdRecord.getTransmitPower(ad);
            }
        }

        LogUtils.LOGD(TAG, "Found: " + found);

        if (found && mScanning) {

            // If it is a Salto lock we add to list devices to connect
            final int pathLoss = txPowerLevel - rssi;

            // The scanning flag is checked again inside the posted task, because the scan may have
            // finished between delivery and this post running.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        mLeDeviceListAdapter.addDevice(pathLoss, device);
                        // sort list to have in first position the lock with the lowest pathloss
                        mLeDeviceListAdapter.sort(new Comparator<Tuple<Integer, BluetoothDevice>>() {
                            @Override
                            public int compare(Tuple<Integer, BluetoothDevice> lhs, Tuple<Integer, BluetoothDevice> rhs) {
                                // Ascending order by path loss puts the closest device at index 0,
                                // which is the one reported. For example, with the default power
                                // of -8, RSSI -55 gives 47 and sorts before RSSI -70, which gives
                                // 62.
                                return lhs.x.compareTo(rhs.x);
                            }
                        });

                        mLeDeviceListAdapter.notifyDataSetChanged();
                        LogUtils.LOGD(TAG, "Added device: " + device.getName());
                    }
                }
            });
        }
    }

    /**************************************************************
     *********************** BLUETOOTH SCANNING *******************
     **************************************************************/

    public abstract void stopLeScan();

    /**
     * The first tick is queued before the radio scan starts, so the time limit applies even if no
     * result ever arrives.
     */
    public void scanForSaltoLocksByInterval(int scanInterval, MasterDeviceManagerDiscoverPeripheralsCallback  discoverPeripheralsCallback) {
        this.discoverPeripheralsCallback = discoverPeripheralsCallback;

        if (mLeDeviceListAdapter != null) {
            mLeDeviceListAdapter.clear();
        }

        // Stops scanning after a pre-defined scan period.
        timerCount = 0;
        // For example, a 5000 ms interval gives 10 ticks.
        timerMaxCount = scanInterval / LoopCheckInterval;

        mHandler.postDelayed(scanRunnable, (long) LoopCheckInterval);

        // Set before starting the scan so that the earliest results pass the gate in
        // handleScanRecordOfDevice.
        mScanning = true;
        scanSaltoLocksByIntervalForApiLevel();
    }

    public abstract void scanSaltoLocksByIntervalForApiLevel();

    /**************************************************************
     ******************* SCAN RUNNABLE ****************************
     **************************************************************/


    protected Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.LOGD(TAG, "CALLED RUNNABLE: " + timerCount);

            // Set when any device has a path loss at or below threshold. For example, 47 ≤ 50 ends
            // the scan on this tick, while 62 does not.
            boolean foundOverThreshold = false;
            for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
                int pathLoss = mLeDeviceListAdapter.getDevicePathLoss(i);
                if (pathLoss <= threshold) {
                    foundOverThreshold = true;
                    LogUtils.LOGD(TAG, "FOUND OVER THRESHOLD: " + pathLoss + " Address: " + mLeDeviceListAdapter.getDevice(i).getAddress());
                } else {
                    LogUtils.LOGD(TAG, "FOUND UNDER THRESHOLD: " + pathLoss + " Address: " + mLeDeviceListAdapter.getDevice(i).getAddress());
                }
            }

            if (foundOverThreshold) {
                finishScanningAndCallSuccess();
            } else {
                timerCount++;
                // With 5000 ms, devices seen by tick 4 are taken there. Reaching tick 10 therefore
                // means the list is empty, and null is reported.
                if ((timerCount >= timerMaxForConnectIfFoundCount) && (mLeDeviceListAdapter.getCount() > 0)) {
                    LogUtils.LOGD(TAG, "FOUND peripherals OVER pathloss and connecting to the highest after 2s");
                    finishScanningAndCallSuccess();
                } else if (timerCount >= timerMaxCount) {
                    LogUtils.LOGD(TAG, "NO peripherals FOUND BELOW pathloss");
                    mLeDeviceListAdapter.clear(); // stored devices below threshold so must be cleared
                    finishScanningAndCallSuccess();
                } else {
                    // Re-arms itself; each tick either reschedules or finishes, never both.
                    mHandler.postDelayed(this, (int) LoopCheckInterval);
                }
            }
        }

        private void finishScanningAndCallSuccess() {
            mScanning = false;
            LogUtils.LOGD(TAG, "Finished Scanning");
            stopLeScan();
            // Removes any queued tick so that success is delivered only once per scan.
            mHandler.removeCallbacks(this);
            if (discoverPeripheralsCallback != null) {
                if (mLeDeviceListAdapter != null && mLeDeviceListAdapter.getCount() > 0) {
                    // Index 0 is the device with the lowest path loss after the sort.
                    discoverPeripheralsCallback.success(mLeDeviceListAdapter.getDevice(0));
                } else {
                    discoverPeripheralsCallback.success(null);
                }
            }
        }

    };

}
