/*
 * The internal outcome callback; each failure also carries an unassignedFailure flag beside the
 * exception.
 */
package com.oblevex.justinkey.sdk.ble;

import com.oblevex.justinkey.sdk.exceptions.SaltoException;

public interface IMasterDeviceManagerStartProcessCallback {
    void onSuccess(int result);

    void onFailure(SaltoException exception, boolean unassignedFailure);
}
