/*
 * Public entry point that only passes the context to MasterDeviceManagerBaseApi, whose constructor
 * may throw SaltoException.
 */
package com.oblevex.justinkey.sdk.ble;

import android.content.Context;

import com.oblevex.justinkey.sdk.exceptions.SaltoException;

public class MasterDeviceManagerApi extends MasterDeviceManagerBaseApi {
    public MasterDeviceManagerApi(Context c) throws SaltoException {
        super(c);
    }
}
