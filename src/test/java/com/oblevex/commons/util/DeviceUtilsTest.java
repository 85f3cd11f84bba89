/*
 * Checks the Bluetooth, notification and storage helpers against Robolectric shadows, which set
 * the adapter state, notifications and storage state each helper reads.
 */
package com.oblevex.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void checksBluetooth() {
		// Whether LE counts as enabled follows the adapter's on or off state as set on its shadow.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		assertFalse(BleUtils.isBluetoothLeEnabled(context));
		shadowOf(adapter).setEnabled(true);
		assertTrue(BleUtils.isBluetoothLeEnabled(context));

		// The characteristic has read and write-without-response properties, so
		// write-without-response must count as writeable, while the missing notify and indicate
		// properties make it not notifiable.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
		assertTrue(BleUtils.isCharacterisitcReadable(c));
		assertTrue(BleUtils.isCharacteristicWriteable(c));
		assertFalse(BleUtils.isCharacterisiticNotifiable(c));
	}

	@Test
	public void clearsANotification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing by the same id, 7, must leave the manager with no notifications.
		manager.notify(7, new Notification());
		NotificationUtils.clearOutNotification(context, 7);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void externalStorageNotMountedShowsTheToast() {
		// With storage mounted for writing the helper returns true and shows no toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(UtilMedia.isExternalStorageWritableErrorToast(context));
		assertEquals(0, ShadowToast.shownToastCount());

		// With read-only storage it returns false and shows this exact message as a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(UtilMedia.isExternalStorageWritableErrorToast(context));
		assertEquals("External storage is not available for reading and writing.", ShadowToast.getTextOfLatestToast());
	}
}
