/*
 * Maps a protocol version string to its manager class, passing the caller's service, callback,
 * shared connected and running flags, filter and key straight to the constructor.
 */
package com.oblevex.justinkey.sdk.ble;

import android.content.Context;
import android.content.IntentFilter;

import com.oblevex.justinkey.sdk.ble.version.MasterDeviceManagerVersionBase;
import com.oblevex.justinkey.sdk.ble.version.v0100.MasterDeviceManager0100;
import com.oblevex.justinkey.sdk.model.SaltoAccessKey;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the manager that handles a lock's protocol version.
 */
class MasterDeviceFactory {

    /**
     * Matched exactly and case-sensitively, so only the string 0100 is supported.
     */
    private static final String VERSION_0100 = "0100";

    /**
     * Lets callers reject a lock before building anything; a null version gives false.
     */
    public static boolean supportsVersion(String version) {
        return VERSION_0100.equals(version);
    }

    /**
     * Returns null for an unsupported version, so callers check supportsVersion first or handle
     * null. The two AtomicBoolean flags are handed over, not copied, so the manager and the caller
     * share them.
     */
    public static MasterDeviceManagerVersionBase getMasterDeviceByVersion(String version, Context context, IBluetoothLeService service,
                                                                          IMasterDeviceManagerStartProcessCallback callback, AtomicBoolean connected,
                                                                          AtomicBoolean running, IntentFilter intentFilter, SaltoAccessKey saltoAccessKey) {
        if (VERSION_0100.equals(version)) {
            return new MasterDeviceManager0100(context, service, callback, connected, running, intentFilter, saltoAccessKey);
        }
        return null;
    }
}
