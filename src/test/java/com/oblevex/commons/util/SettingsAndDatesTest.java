/*
 * Checks the stored app settings and the expiration date formats on a fresh Robolectric
 * application, whose preferences start empty in each test.
 */
package com.oblevex.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.oblevex.commons.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDatesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keepsTheAppSettings() {
		// On empty preferences the first run is true; after it is set to false, the reading
		// follows.
		assertTrue(CommonPrefUtils.isFirstAppRun(context));
		CommonPrefUtils.setFirstAppRun(context, false);
		assertFalse(CommonPrefUtils.isFirstAppRun(context));

		// The display time zone is Config.SALTO_TIMEZONE until local time is switched on; after
		// that it is the device default.
		assertEquals(Config.SALTO_TIMEZONE, CommonPrefUtils.getDisplayTimeZone(context));
		CommonPrefUtils.setUsingLocalTime(context, true);
		assertEquals(TimeZone.getDefault(), CommonPrefUtils.getDisplayTimeZone(context));

		// No registration id is present until one is stored, and analytics is on by default.
		assertFalse(CommonPrefUtils.getRegistrationId(context).isPresent());
		CommonPrefUtils.storeRegistrationId(context, "reg-1");
		assertEquals("reg-1", CommonPrefUtils.getRegistrationId(context).get());
		assertTrue(CommonPrefUtils.isAnalyticsEnabled(context));
	}

	@Test
	public void aRegistrationIdOfAnotherAppVersionIsAbsent() {
		// The stored id counts only for the app version saved under "appVersion"; raising that
		// value by one makes the same id read as absent.
		CommonPrefUtils.storeRegistrationId(context, "reg-1");
		SettingUtils.set(context, "appVersion", CommonPrefUtils.getAppVersion(context) + 1);
		assertFalse(CommonPrefUtils.getRegistrationId(context).isPresent());
	}

	@Test
	public void clearingKeepsTheTermsOnlyWhenAsked() {
		CommonPrefUtils.setTosAccepted(context);
		CommonPrefUtils.setUsingLocalTime(context, true);
		// This keeps the accepted terms but resets the local-time choice to its default of false;
		// clearAllInformation then removes the terms too.
		CommonPrefUtils.clearAllInformationExceptToS(context);
		assertTrue(CommonPrefUtils.isTosAccepted(context));
		assertFalse(CommonPrefUtils.isUsingLocalTime(context));

		CommonPrefUtils.clearAllInformation(context);
		assertFalse(CommonPrefUtils.isTosAccepted(context));
	}

	@Test
	public void formatsExpirationDates() {
		Calendar date = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 5, 3);
		// The long form gives the day name, then year, month and day separated by spaces, then
		// "at" and a zero-padded 24-hour time; the short form keeps only the date part.
		assertEquals("Thursday 2026 12 17 at 09:05:03", DateUtils.formatLongDateforExpiration(date.getTime()));
		assertEquals("2026 12 17", DateUtils.formatShortDateforExpiration(date.getTime()));
	}
}
