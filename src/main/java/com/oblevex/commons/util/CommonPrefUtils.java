/*
 * Reads and writes app settings. The local-time choice lives in the default SharedPreferences.
 * First run, terms acceptance, analytics and a registration ID go through SettingUtils.
 * storeRegistrationId saves the ID with the current versionCode, so getRegistrationId can drop an
 * ID saved under another version. The clear methods wipe SettingUtils data, and one of them
 * restores terms acceptance afterwards.
 */
package com.oblevex.commons.util;

import static com.oblevex.commons.util.LogUtils.LOGI;
import static com.oblevex.commons.util.LogUtils.LOGV;
import static com.oblevex.commons.util.LogUtils.makeLogTag;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.oblevex.commons.Config;

import java.util.TimeZone;

public class CommonPrefUtils {
	public static final String SIM_SERIAL_NUMBER = "SIM_SERIAL_NUMBER";
	public static final String PHONE_VERIFIED = "PHONE_VERIFIED";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String PREF_TOS_ACCEPTED = "pref_tos_accepted";
    public static final String PREF_ANALYTICS_ENABLED = "pref_analytics_enabled";
	public static final String PREF_LOCAL_TIMES = "pref_local_times";

    private static final String TAG = makeLogTag(CommonPrefUtils.class);

	/**
	 * The device's default zone is used only when the local-time preference is on; otherwise the
	 * result is Config.SALTO_TIMEZONE.
	 */
	public static TimeZone getDisplayTimeZone(Context context) {
		TimeZone thisTimezone = TimeZone.getDefault();

		if (CommonPrefUtils.isUsingLocalTime(context) && thisTimezone != null) {
			return thisTimezone;
		}
		else {
			return Config.SALTO_TIMEZONE;
		}
	}

	/**
	 * Defaults to false, so until a choice is stored, times show in Config.SALTO_TIMEZONE.
	 */
	public static boolean isUsingLocalTime(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_LOCAL_TIMES, false);
	}

	public static void setUsingLocalTime(Context context, boolean useLocal) {
		// commit() writes to storage on the calling thread before it returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_LOCAL_TIMES, useLocal).commit();
	}
	
	/**
	 * The app asks for its own package, so NameNotFoundException is rethrown unchecked instead of
	 * being declared.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	/**
	 * Gives true until a value is stored with setFirstAppRun.
	 */
	public static boolean isFirstAppRun(Context context) {
        return SettingUtils.get(context, "is_first_run", true);
    }

    public static void setFirstAppRun(Context context, boolean firstRun) {
    	SettingUtils.set(context, "is_first_run", firstRun);
	}
	
	/**
	 * Gets the stored registration ID for the application, if there is one.
	 *
	 * @return registration ID, or absent if none is stored or it was stored
	 *         by a different app version.
	 */
	public static Optional<String> getRegistrationId(Context context) {
		// An empty stored string counts the same as no stored ID.
		String registrationId = SettingUtils.get(context, PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			LOGI(TAG, "Registration not found.");
			return Optional.absent();
		}
		// An ID stored by another app version is not returned.
		if (SettingUtils.get(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			// An ID saved without a version also ends up here, because the Integer.MIN_VALUE
			// default does not equal a real versionCode.
			LOGI(TAG, "App version changed.");
			return Optional.absent();
		} else {
			return Optional.of(registrationId);
		}
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * settings.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		// The version is saved next to the ID, so after an app update getRegistrationId returns
		// absent until a new ID is stored.
		int appVersion = getAppVersion(context);
		LOGV(TAG, "Saving regId on app version " + appVersion);
        SettingUtils.set(context, PROPERTY_REG_ID, regId);
        SettingUtils.set(context, PROPERTY_APP_VERSION, appVersion);
	}

	public static boolean isTosAccepted(Context context) {
		return SettingUtils.get(context, PREF_TOS_ACCEPTED, false);
	}

	public static void setTosAccepted(Context context) {
		SettingUtils.set(context, PREF_TOS_ACCEPTED, true);
	}

    /**
     * Defaults to true: analytics count as enabled until a value is stored.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        return SettingUtils.get(context, PREF_ANALYTICS_ENABLED, true);
    }

    public static void clearAllInformation(Context context) {
        SettingUtils.clearAll(context);
    }

    public static void clearAllInformationExceptToS(Context context) {
        // Read before clearing because clearAll removes it; only a true flag is written back.
        boolean tosAccepted = isTosAccepted(context);
        SettingUtils.clearAll(context);
        if (tosAccepted) {
            setTosAccepted(context);
        }
    }

}
