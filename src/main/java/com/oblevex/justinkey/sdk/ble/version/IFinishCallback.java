/*
 * Callback that receives the exception from a finished operation and whether it ended in error.
 */
package com.oblevex.justinkey.sdk.ble.version;

import com.oblevex.justinkey.sdk.exceptions.SaltoException;

public interface IFinishCallback
{
	void didFinish(SaltoException saltoException, boolean isError);
}
