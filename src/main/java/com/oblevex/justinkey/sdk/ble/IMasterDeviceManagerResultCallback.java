package com.oblevex.justinkey.sdk.ble;

import com.oblevex.justinkey.sdk.exceptions.SaltoException;

/**
 * onSuccess reports the lock's answer: 0 unknown action, 1 access granted, 2 access rejected.
 */
public interface IMasterDeviceManagerResultCallback {
    void onSuccess(int result);

    void onFailure(SaltoException exception);
}
