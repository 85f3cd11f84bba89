package com.oblevex.stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.oblevex.justinkey.sdk.ble.BluetoothLeService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the host's part that Android plays on a phone for an app using the SDK: the user
 * grants the Bluetooth permissions and switches Bluetooth on, the system starts and binds the
 * SDK's BluetoothLeService, and time passes on the main looper.
 */
public class AndroidHost {

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) application().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Grants the permissions, switches Bluetooth on and lets bindService reach the service. */
	public static BluetoothAdapter start() {
		Application application = application();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		shadowOf(adapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothLeService.class), service.onBind(null));
		return adapter();
	}

	/** Runs the main looper for the given time, firing what falls due. */
	public static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
