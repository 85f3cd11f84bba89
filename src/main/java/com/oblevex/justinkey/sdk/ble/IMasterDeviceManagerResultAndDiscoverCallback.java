/*
 * Adds onPeripheralFound to the result callback for callers that want discovery notice.
 */
package com.oblevex.justinkey.sdk.ble;

public interface IMasterDeviceManagerResultAndDiscoverCallback extends IMasterDeviceManagerResultCallback {
    void onPeripheralFound();
}
