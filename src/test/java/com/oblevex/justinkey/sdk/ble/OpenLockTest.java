/*
 * Drives MasterDeviceManagerApi end to end against LockStandIn devices on Robolectric's Bluetooth
 * shadows, checking the one verdict each opening reports. A test first calls startHost, which
 * grants the permissions, switches Bluetooth on and binds the service. It then advertises one or
 * more locks and runs the main looper for 30 seconds of virtual time, so that scanning, connecting
 * and the exchange all finish. When several locks advertise, the expected outcomes show which lock
 * the SDK picked.
 */
package com.oblevex.justinkey.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.oblevex.commons.util.HexUtils;
import com.oblevex.justinkey.sdk.exceptions.SaltoException;
import com.oblevex.justinkey.sdk.model.SaltoAccessKey;
import com.oblevex.stubs.lock.AndroidHost;
import com.oblevex.stubs.lock.LockStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenLockTest {
	private static final byte[] LOCK_KEY = HexUtils.hexToByteArray("000102030405060708090A0B0C0D0E0F");
	private static final byte[] IMAGE = HexUtils.hexToByteArray("A1B2C3D4E5F60718293A4B5C6D7E8F90");
	/**
	 * KEY pairs the image the lock grants with the AES key it decrypts with, so opening with KEY
	 * is granted.
	 */
	private static final SaltoAccessKey KEY = new SaltoAccessKey(IMAGE, LOCK_KEY);

	/** Records what the SDK reports, in order. */
	static class Results implements IMasterDeviceManagerResultCallback {
		/**
		 * Each callback appends one string, so tests can compare both the order and the number of
		 * reports.
		 */
		final List<String> events = new ArrayList<>();

		public void onSuccess(int result) {
			events.add("success " + result);
		}

		public void onFailure(SaltoException exception) {
			events.add("failure " + exception.getErrorCode());
		}
	}

	private BluetoothAdapter adapter;

	/**
	 * runFor(0) runs what is already due on the main looper without advancing the clock, which
	 * lets the binding set up by start complete before any opening.
	 */
	private MasterDeviceManagerApi startHost() throws SaltoException {
		adapter = AndroidHost.start();
		MasterDeviceManagerApi api = new MasterDeviceManagerApi(AndroidHost.application());
		AndroidHost.runFor(0);
		return api;
	}

	/**
	 * Exactly one callback must arrive within the 30 seconds; a second report or none at all fails
	 * the test.
	 */
	private static String open(MasterDeviceManagerApi api, SaltoAccessKey key) {
		Results results = new Results();
		api.startLockOpening(key, results);
		AndroidHost.runFor(30000);
		assertEquals(1, results.events.size());
		return results.events.get(0);
	}

	@Test
	public void opensTheLockAndTellsItsVerdict() throws Exception {
		MasterDeviceManagerApi api = startHost();
		new LockStandIn("00:11:22:33:44:55", LOCK_KEY, IMAGE).advertise(adapter);

		assertEquals("success 1", open(api, KEY));
		// Opening twice in a row checks that a finished opening leaves the API ready for the next
		// one.
		assertEquals("success 1", open(api, KEY));
		// The lock rejects any image but IMAGE; the SDK reports that as onSuccess(2), not as a
		// failure.
		assertEquals("success 2", open(api, new SaltoAccessKey(HexUtils.hexToByteArray("0102"), LOCK_KEY)));
		// With an authentication key other than the lock's, the random the SDK sends back does not
		// decrypt to what the lock sent, so the lock answers authentication failed, which arrives
		// as 414.
		assertEquals("failure 414", open(api, new SaltoAccessKey(IMAGE, new byte[16])));
	}

	@Test
	public void tellsWhenTheLockIsFoundBeforeItsVerdict() throws Exception {
		MasterDeviceManagerApi api = startHost();
		new LockStandIn("00:11:22:33:44:55", LOCK_KEY, IMAGE).advertise(adapter);

		Results results = new Results();
		api.startLockOpening(KEY, new IMasterDeviceManagerResultAndDiscoverCallback() {
			public void onPeripheralFound() {
				results.events.add("found");
			}

			public void onSuccess(int result) {
				results.onSuccess(result);
			}

			public void onFailure(SaltoException exception) {
				results.onFailure(exception);
			}
		});
		AndroidHost.runFor(30000);
		// The discovery callback must fire once the lock is found, and before the verdict.
		assertEquals(Arrays.asList("found", "success 1"), results.events);
	}

	@Test
	public void opensTheLockWithTheLowerPathLoss() throws Exception {
		MasterDeviceManagerApi api = startHost();
		// Path loss here is txPower minus rssi: 0-(-70)=70, -12-(-70)=58 and 4-(-60)=64. Only the
		// lock with 58 grants IMAGE, so "success 1" shows that the lowest path loss wins over the
		// strongest rssi, which is -60.
		new LockStandIn("00:11:22:33:44:01", LOCK_KEY, new byte[]{1}).signal(-70, 0).advertise(adapter);
		new LockStandIn("00:11:22:33:44:02", LOCK_KEY, IMAGE).signal(-70, -12).advertise(adapter);
		new LockStandIn("00:11:22:33:44:03", LOCK_KEY, new byte[]{3}).signal(-60, 4).advertise(adapter);

		assertEquals("success 1", open(api, KEY));
	}

	@Test
	public void needsTheBluetoothPermissions() {
		try {
			// Without AndroidHost.start no Bluetooth permission is granted, so the constructor
			// throws 404.
			new MasterDeviceManagerApi(AndroidHost.application());
			fail();
		} catch (SaltoException e) {
			assertEquals(404, e.getErrorCode());
		}
	}

	@Test
	public void reportsWhyALockCannotBeOpened() throws Exception {
		MasterDeviceManagerApi api = startHost();
		// With nothing advertised, scanning ends in 408.
		assertEquals("failure 408", open(api, KEY));

		// This lock offers a device-information service instead of the lock service, which gives
		// 409.
		new LockStandIn("00:11:22:33:44:55", LOCK_KEY, IMAGE).withoutService().advertise(adapter);
		assertEquals("failure 409", open(api, KEY));

		// Signal -40/-8 is a path loss of 32, below the 42 of the earlier lock's default -50/-8,
		// so this lock with version 0200 is chosen and the result is 412.
		new LockStandIn("00:11:22:33:44:66", LOCK_KEY, IMAGE).version("0200").signal(-40, -8).advertise(adapter);
		assertEquals("failure 412", open(api, KEY));

		// With the adapter off, the opening fails with 405.
		shadowOf(adapter).setEnabled(false);
		assertEquals("failure 405", open(api, KEY));
	}

	@Test
	public void reportsWhatGoesWrongAfterTheVersionIsRead() throws Exception {
		MasterDeviceManagerApi api = startHost();
		// Its characteristic has no client configuration descriptor, so indications cannot be
		// enabled and the opening fails with 400.
		new LockStandIn("00:11:22:33:44:01", LOCK_KEY, IMAGE).withoutIndications().advertise(adapter);
		assertEquals("failure 400", open(api, KEY));

		// Each new lock has a lower path loss (32, then 22) than the ones still advertising, so it
		// is the one opened. A wrong frame type on either the random or the verdict gives 413.
		new LockStandIn("00:11:22:33:44:02", LOCK_KEY, IMAGE).answerTypes((byte) 0x13, (byte) 0x05).signal(-40, -8).advertise(adapter);
		assertEquals("failure 413", open(api, KEY));

		new LockStandIn("00:11:22:33:44:03", LOCK_KEY, IMAGE).answerTypes((byte) 0x03, (byte) 0x15).signal(-30, -8).advertise(adapter);
		assertEquals("failure 413", open(api, KEY));
	}

	@Test
	public void letsTheServiceGoWhenTheActivityIsDestroyed() throws Exception {
		startHost();
		// Destroying any activity is expected to make the SDK unbind its one service connection
		// from the application.
		Robolectric.buildActivity(Activity.class).setup().destroy();
		assertEquals(1, shadowOf(AndroidHost.application()).getUnboundServiceConnections().size());
	}

	@Test
	public void refusesASecondOpeningWhileOneRuns() throws Exception {
		MasterDeviceManagerApi api = startHost();
		new LockStandIn("00:11:22:33:44:55", LOCK_KEY, IMAGE).advertise(adapter);

		Results first = new Results();
		Results second = new Results();
		api.startLockOpening(KEY, first);
		// The second request is refused at once with 401, before the looper runs, and the first
		// one still completes.
		api.startLockOpening(KEY, second);
		assertEquals(Arrays.asList("failure 401"), second.events);
		AndroidHost.runFor(30000);
		assertEquals(Arrays.asList("success 1"), first.events);
	}
}
