/*
 * Clients bind to get the service instance through LocalBinder, call initialize to fetch the
 * adapter, then connect. The GATT callback answers a connection by starting service discovery and
 * turns each later event into a broadcast intent. The mServicesDiscovered flag is cleared on each
 * new connection and set by a successful discovery, and it gates getSupportedGattServices. Reads,
 * writes and descriptor writes only start the operation and return whether it was accepted, and
 * their results come back as broadcasts. Unbinding closes the connection, so the next connect
 * opens a new one.
 */
package com.oblevex.justinkey.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Owns the one GATT connection to a lock and broadcasts what happens on it: connection changes,
 * discovered services, written descriptors and characteristics, and data read or indicated, the
 * data as upper-case hex in EXTRA_DATA.
 */
public class BluetoothLeServiceBase extends Service implements IBluetoothLeService {
    /**
     * getSimpleName of this class literal, so a subclass such as BluetoothLeService still logs
     * under the base class's name.
     */
    private static final String TAG = LogUtils.makeLogTag(BluetoothLeServiceBase.class);

    /**
     * Receivers must register for these exact action strings. Only data-available broadcasts may
     * carry EXTRA_DATA, and every other broadcast carries the action alone.
     */
    public static final String ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    public static final String ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED";
    public static final String EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA";

    /**
     * The lock's service, the same UUID whose advertised raw bytes Config holds;
     * getSupportedGattServices keeps only services with this UUID.
     */
    private static final UUID SALTO_SERVICE_UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, written to switch
     * notifications or indications on at the lock.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by initialize; connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Remembered so that a second connect to the same address can reuse the open GATT object.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Written from the GATT callback and read by getSupportedGattServices; false means there is no
     * usable service list yet.
     */
    private boolean mServicesDiscovered;

    /**
     * LocalBinder hands the service object itself to clients in the same process, so they call its
     * methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeServiceBase getService() {
            return BluetoothLeServiceBase.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind releases the GATT handle once clients let go. Because mBluetoothGatt
        // is then null, the next connect builds a fresh connection.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.LOGI(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The flag is reset before discovery starts, so services from an earlier
                // connection are never returned while the new discovery runs. The outcome arrives
                // in onServicesDiscovered.
                mServicesDiscovered = false;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.LOGI(TAG, "Disconnected from GATT server.");
                // The GATT object stays open here, so a later connect to the same address can call
                // connect on it again.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mServicesDiscovered = true;
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failed discovery sends no broadcast and leaves the flag false, so
                // getSupportedGattServices keeps returning null.
                LogUtils.LOGW(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed read is dropped without a broadcast, so a listener waiting on
                // ACTION_DATA_AVAILABLE gets nothing.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Indicated or notified values use the same action as reads, so receivers cannot tell
            // the two apart.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent for every status, with no extras.
            broadcastUpdate(ACTION_DATA_WRITE_FINISHED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Also sent for every status; this is the completion signal for
            // setCharacteristicNotification.
            broadcastUpdate(ACTION_GATT_WROTE_DESCRIPTOR);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // A characteristic with no value yields an intent without EXTRA_DATA, so receivers must
        // allow for the extra being absent. Otherwise the bytes go as hex, for example 0x0A 0xFF
        // as 0AFF.
        final byte[] data = characteristic.getValue();
        if (data != null) {
            intent.putExtra(EXTRA_DATA, ByteUtils.byteArrayToHex(data));
        }
        sendBroadcast(intent);
    }

    @Override
    public boolean initialize() {
        // Must succeed before connect; it returns false when the system offers no Bluetooth
        // manager or no adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            LogUtils.LOGE(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the device at the address, or reconnects the connection kept for the same
     * address. The outcome arrives later, as ACTION_GATT_CONNECTED.
     */
    @Override
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.LOGW(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // With the same address and a GATT object still open after a disconnect, the existing
        // object reconnects instead of opening a second connection.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            LogUtils.LOGD(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return mBluetoothGatt.connect();
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt; the outcome arrives later
        // through onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // The address and flag are updated even when connectGatt returns null. In that case false
        // is returned, and the next connect takes this path again because mBluetoothGatt is null.
        mBluetoothDeviceAddress = address;
        mServicesDiscovered = false;
        return mBluetoothGatt != null;
    }

    @Override
    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the GATT object for reuse, since only close releases it; completion shows up
            // as ACTION_GATT_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Cleared so that connect cannot reuse a closed object; the remembered address is left
            // as it was.
            mBluetoothGatt = null;
        }
    }

    /**
     * The discovered services that are the lock's service, or null before discovery.
     */
    @Override
    public List<BluetoothGattService> getSupportedGattServices() {
        // null means there is no connection or no finished discovery. After discovery, a lock
        // without the service gives an empty list instead.
        if (mBluetoothGatt == null || !mServicesDiscovered) {
            return null;
        }
        List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            if (SALTO_SERVICE_UUID.equals(service.getUuid())) {
                services.add(service);
            }
        }
        return services;
    }

    @Override
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Returns whether the read was started, not its data; the value arrives as
        // ACTION_DATA_AVAILABLE.
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The characteristic must already hold the value to send; completion arrives as
        // ACTION_DATA_WRITE_FINISHED.
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables the notification on the connection and writes the characteristic's client
     * configuration: indications, or notifications where the characteristic only notifies.
     */
    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Local enabling comes first, so the platform delivers changes to onCharacteristicChanged;
        // the descriptor write below asks the lock to send them.
        if (mBluetoothGatt == null || characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the configuration descriptor the method returns false, even though local
        // delivery was already switched on.
        if (descriptor == null) {
            return false;
        }
        if (!enabled) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // Returns whether the descriptor write was queued; completion arrives as
        // ACTION_GATT_WROTE_DESCRIPTOR.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }
}
