/*
 * Contract for a version-specific master device manager: it names the versions it handles and
 * starts a run with an access key.
 */
package com.oblevex.justinkey.sdk.ble.version;

import com.oblevex.justinkey.sdk.model.SaltoAccessKey;

public interface IMasterDeviceManagerVersion
{
	String[] getManagerSupportedVersions();
	void startMasterDeviceVersionProcess(SaltoAccessKey saltoAccessKey);
}
