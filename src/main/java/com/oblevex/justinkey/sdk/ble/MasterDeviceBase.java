/*
 * Declares no members of its own beyond IMasterDeviceManager.
 */
package com.oblevex.justinkey.sdk.ble;

abstract class MasterDeviceBase implements IMasterDeviceManager {
}
