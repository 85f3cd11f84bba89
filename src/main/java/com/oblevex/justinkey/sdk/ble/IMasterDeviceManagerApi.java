/*
 * Two overloads start opening with a key; the second callback type also reports when the
 * peripheral is found.
 */
package com.oblevex.justinkey.sdk.ble;

import com.oblevex.justinkey.sdk.model.SaltoAccessKey;

public interface IMasterDeviceManagerApi {
    void startLockOpening(SaltoAccessKey saltoAccessKey, IMasterDeviceManagerResultCallback startProcessCallback);

    void startLockOpening(SaltoAccessKey saltoAccessKey, IMasterDeviceManagerResultAndDiscoverCallback startProcessAndDiscoverCallback);
}
