/*
 * Opens one LockStandIn the way an app would and prints the lock's answer or the failure.
 * AndroidHost.start must run before the API is built, since the constructor needs the permissions
 * it grants. The looper is then run for 30 seconds of virtual time so the callbacks fire.
 */
package com.oblevex.justinkey.sdk.example;

import com.oblevex.commons.util.HexUtils;
import com.oblevex.justinkey.sdk.ble.IMasterDeviceManagerResultCallback;
import com.oblevex.justinkey.sdk.ble.MasterDeviceManagerApi;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;
import com.oblevex.justinkey.sdk.model.SaltoAccessKey;
import com.oblevex.stubs.lock.AndroidHost;
import com.oblevex.stubs.lock.LockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the stand-in lock as an app would, and prints its verdict:
 * mvn -q test -Dtest=OpenLockExample [-Dkey=<32 hex digits>]
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLockExample {
	/**
	 * Kept as hex text so it can also serve as the default for the key system property.
	 */
	private static final String LOCK_KEY = "000102030405060708090A0B0C0D0E0F";
	private static final byte[] IMAGE = HexUtils.hexToByteArray("A1B2C3D4E5F60718293A4B5C6D7E8F90");
	/**
	 * Indexed by the result passed to onSuccess: 1 for granted, 2 for rejected.
	 */
	private static final String[] MEANINGS = {"unknown action", "access granted", "access rejected"};

	@Test
	public void openTheLock() throws SaltoException {
		// The host's part: what Android does on a phone.
		new LockStandIn("00:11:22:33:44:55", HexUtils.hexToByteArray(LOCK_KEY), IMAGE).advertise(AndroidHost.start());

		MasterDeviceManagerApi api = new MasterDeviceManagerApi(AndroidHost.application());
		AndroidHost.runFor(0);
		// Passing a different key with -Dkey makes the lock's authentication check fail, so the
		// failure branch prints instead.
		byte[] authentication = HexUtils.hexToByteArray(System.getProperty("key", LOCK_KEY));
		api.startLockOpening(new SaltoAccessKey(IMAGE, authentication), new IMasterDeviceManagerResultCallback() {
			@Override
			public void onSuccess(int result) {
				// A result past the end of the table prints "unknown" instead of indexing beyond
				// it.
				System.out.println("Lock answered " + result + ": " + (result < MEANINGS.length ? MEANINGS[result] : "unknown"));
			}

			@Override
			public void onFailure(SaltoException exception) {
				System.out.println("Lock not opened: " + exception.getErrorCode() + " " + exception.getMessage());
			}
		});
		AndroidHost.runFor(30000);
	}
}
