/*
 * Reads take their value from the lock; written values reach the lock after the write callback,
 * and descriptor values before theirs; callbacks that run after close are dropped.
 */
package com.oblevex.stubs.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the lock stand-in: the radio link of a GATT connection to a LockStandIn. Like a radio,
 * it answers later, on the main looper, never inside the caller's call. Named in
 * robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
	LockStandIn lock;

	@RealObject
	private BluetoothGatt gatt;

	private final Handler radio = new Handler(Looper.getMainLooper());

	void later(Runnable answer) {
		radio.post(() -> {
			if (!isClosed()) {
				answer.run();
			}
		});
	}

	@Implementation
	@Override
	protected boolean connect() {
		later(super::connect);
		return getGattCallback() != null;
	}

	@Implementation
	@Override
	protected boolean discoverServices() {
		later(super::discoverServices);
		return true;
	}

	@Implementation
	@Override
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		byte[] value = lock == null ? null : lock.read(characteristic);
		if (value == null) {
			return false;
		}
		later(() -> {
			characteristic.setValue(value);
			getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Only PROPERTY_WRITE is accepted here, whereas Android also accepts
		// PROPERTY_WRITE_NO_RESPONSE.
		if (lock == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
			return false;
		}
		byte[] value = characteristic.getValue().clone();
		later(() -> {
			getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			lock.written(this, value);
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		if (lock == null) {
			return false;
		}
		byte[] value = descriptor.getValue().clone();
		later(() -> {
			lock.descriptorWritten(descriptor, value);
			getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	void indicate(BluetoothGattCharacteristic characteristic, byte[] value) {
		later(() -> {
			characteristic.setValue(value);
			getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
		});
	}
}
