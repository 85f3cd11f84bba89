/*
 * Base for version-specific master device managers; it holds the authentication result codes that
 * MasterDeviceManager0100 matches against the parsed result of a run.
 */
package com.oblevex.justinkey.sdk.ble.version;

abstract public class MasterDeviceManagerVersionBase implements IMasterDeviceManagerVersion
{
	protected final static int FW_AUTH_SUCCESS_UNKNOWN_ACTION = 0x00;
	protected final static int FW_AUTH_FAIL = 0x01;
	protected final static int FW_AUTH_SUCCESS_ACCESS_GRANTED = 0x02;
	protected final static int FW_AUTH_SUCCESS_ACCESS_REJECTED = 0x03;
}
