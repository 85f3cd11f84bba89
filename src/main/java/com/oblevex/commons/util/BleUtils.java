package com.oblevex.commons.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

/**
 * BluetoothManager exists only from this API level.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleUtils 
{

	/**
	 * True if either write-with-response or write-without-response is supported.
	 */
	public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar) {
		return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}

	public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar) {
		return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
	}

	public static boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic pChar) {
		return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
	}

	/**
	 * Check if BluetoothLE is active. 
	 *
	 * Just tries to get a reference to the BluetoothAdapter and checks if its enabled.
	 *
	 * @param context
	 *            : The application context.
	 * @return true if BluetoothLE is enabled, else false.
	 */
	public static boolean isBluetoothLeEnabled(Context context) {
		BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is null on devices without Bluetooth hardware, which counts as disabled.
		BluetoothAdapter btAdapter = btManager.getAdapter();

		if (btAdapter != null && btAdapter.isEnabled()) {
			return true;
		}

		return false;
	}
}
