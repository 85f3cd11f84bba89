package com.oblevex.stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for one door lock in radio range, a Bluetooth LE device, on Robolectric's Bluetooth
 * shadows. It advertises its service, offers it on a GATT connection and answers what is read
 * and written there, computing every answer from what it is sent: its protocol version on a
 * read; a fresh random once a key image is written; and, once that random comes back
 * AES-encrypted with its key, whether it grants the image.
 */
public class LockStandIn {
	public static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
	public static final UUID READ_INDICATE = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
	public static final UUID WRITE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	private static final byte RANDOM = 0x03;
	private static final byte SIGNED_RANDOM = 0x04;
	private static final byte RESULT = 0x05;
	private static final byte AUTHENTICATION_FAILED = 0x01;
	private static final byte ACCESS_GRANTED = 0x02;
	private static final byte ACCESS_REJECTED = 0x03;

	private final String address;
	private final byte[] key;
	private final byte[] grantedImage;
	private String version = "0100";
	private int rssi = -50;
	private int txPower = -8;
	private boolean hasService = true;
	private boolean indicates = true;
	private byte randomType = RANDOM;
	private byte resultType = RESULT;

	private BluetoothGattCharacteristic indicated;
	private boolean indicating;
	private byte[] presentedImage;
	private byte[] random;

	public LockStandIn(String address, byte[] key, byte[] grantedImage) {
		this.address = address;
		this.key = key;
		this.grantedImage = grantedImage;
	}

	/** The protocol version as four hex digits, high byte first, as in "0100". */
	public LockStandIn version(String version) {
		this.version = version;
		return this;
	}

	public LockStandIn signal(int rssi, int txPower) {
		this.rssi = rssi;
		this.txPower = txPower;
		return this;
	}

	public LockStandIn withoutService() {
		hasService = false;
		return this;
	}

	/** Its characteristic has no client configuration, so its indications cannot be switched on. */
	public LockStandIn withoutIndications() {
		indicates = false;
		return this;
	}

	/** The frame types it gives its random and its verdict, 0x03 and 0x05 unless set here. */
	public LockStandIn answerTypes(byte randomType, byte resultType) {
		this.randomType = randomType;
		this.resultType = resultType;
		return this;
	}

	/**
	 * Puts the lock in range of the adapter: its device takes the connections made to its address,
	 * and its advertisement reaches the adapter's scanner, which must be on.
	 */
	public void advertise(BluetoothAdapter adapter) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

		byte[] serviceUuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
		ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 3);
		ad.put(new byte[]{2, 0x01, 0x06});
		ad.put((byte) 17).put((byte) 0x07).put(serviceUuid);
		ad.put(new byte[]{2, 0x0A, (byte) txPower});
		ScanRecord record = ScanRecord.parseFromBytes(ad.array());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos()));
	}

	private void onNewGattConnection(BluetoothGatt gatt) {
		ShadowLockGatt link = Shadow.extract(gatt);
		link.lock = this;

		BluetoothGattService service = new BluetoothGattService(hasService ? SERVICE : DEVICE_INFORMATION,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		indicated = new BluetoothGattCharacteristic(READ_INDICATE,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
				BluetoothGattCharacteristic.PERMISSION_READ);
		if (indicates) {
			indicated.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(indicated);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		link.addDiscoverableService(service);
		link.allowCharacteristicNotification(indicated);
		indicating = false;

		link.later(() -> link.notifyConnection(address));
	}

	/** What a read of the characteristic gives: 0x01 and the version low byte first; null if unreadable. */
	byte[] read(BluetoothGattCharacteristic characteristic) {
		if (!READ_INDICATE.equals(characteristic.getUuid())) {
			return null;
		}
		int value = Integer.parseInt(version, 16);
		return new byte[]{0x01, (byte) value, (byte) (value >> 8)};
	}

	void descriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {
		indicating = Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, value);
	}

	/** Answers a write with an indication, when indications are on. */
	void written(ShadowLockGatt link, byte[] value) {
		byte[] answer;
		if (value.length == 17 && value[0] == SIGNED_RANDOM && random != null) {
			byte[] signed = decrypt(Arrays.copyOfRange(value, 1, 17));
			byte result = !Arrays.equals(signed, random) ? AUTHENTICATION_FAILED
					: Arrays.equals(presentedImage, grantedImage) ? ACCESS_GRANTED : ACCESS_REJECTED;
			random = null;
			answer = new byte[]{resultType, result};
		} else {
			presentedImage = value;
			random = new byte[16];
			new SecureRandom().nextBytes(random);
			answer = ByteBuffer.allocate(17).put(randomType).put(random).array();
		}
		if (indicating) {
			link.indicate(indicated, answer);
		}
	}

	private byte[] decrypt(byte[] data) {
		byte[] iv = new byte[16];
		Arrays.fill(iv, (byte) 0xFF);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
