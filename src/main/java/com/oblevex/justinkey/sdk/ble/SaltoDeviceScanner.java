/*
 * Facade that chooses a platform scanner by API level and passes activity pause and resume on to
 * it. Each scan call builds a new scanner, and that scanner's constructor may throw if Bluetooth
 * is missing or off.
 */
package com.oblevex.justinkey.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.oblevex.commons.util.UIUtils;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;

class SaltoDeviceScanner {

    private Context mContext;
    private SaltoDeviceScannerBase scanner;

    public SaltoDeviceScanner(Context context) {
        this.mContext = context;
    }

    public void onResume() {
        // Before the first scan there is no scanner, so lifecycle events are ignored.
        if (scanner != null) {
            scanner.onResume();
        }
    }

    public void onPause() {
        if (scanner != null) {
            scanner.onPause();
        }
    }

    public void scanForSaltoLocksByInterval(int scanInterval, MasterDeviceManagerDiscoverPeripheralsCallback discoverPeripheralsCallback) throws SaltoException {
        // Uses the newer LE scanner API on Lollipop and later, and the older adapter callback API
        // below that.
        if (UIUtils.hasLollipop()) {
            scanner = new SaltoDeviceScannerLollipop(mContext);
        } else {
            scanner = new SaltoDeviceScannerJellyBean(mContext);
        }

        scanner.scanForSaltoLocksByInterval(scanInterval, discoverPeripheralsCallback);
    }

    // Interface for discovering peripherals
    public interface MasterDeviceManagerDiscoverPeripheralsCallback {
        /**
         * Receives the chosen device, or null when nothing qualified.
         */
        void success(BluetoothDevice peripheral);
    }

}
