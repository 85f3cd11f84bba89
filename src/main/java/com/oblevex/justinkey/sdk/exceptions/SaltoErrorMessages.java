/*
 * Turns the numeric codes declared in SaltoErrorCodes into English message text. A static table is
 * filled once when the class loads, and MapSaltoException reads from it. Callers such as the
 * SaltoException constructor therefore always receive a non-null message, because any code outside
 * the table falls back to the general-error text.
 */
package com.oblevex.justinkey.sdk.exceptions;

import android.util.SparseArray;

public class SaltoErrorMessages {

    private static final String CONNECTION_GENERAL_ERROR_MESSAGE = "A general error has occurred";
    private static final String PROCESS_ALREADY_RUNNING_ERROR_MESSAGE = "Process already running";
    private static final String INCORRECT_ACCESS_KEY_DATA_ERROR_MESSAGE = "The provided binary information to the Salto Key is not valid";
    private static final String BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE = "Bluetooth is not supported by the device";
    private static final String BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE = "Bluetooth feature is not enabled";
    private static final String BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE = "Bluetooth is not activated or is not ready yet";
    private static final String DISCONNECTED_GATT_SERVER_ERROR_MESSAGE = "GATT (Generic Attribute Profile) server disconnected.";
    private static final String OPERATION_CANCELLED_ERROR_MESSAGE = "Cancelled";
    private static final String NO_LOCKS_FOUND_ERROR_MESSAGE = "No devices found";
    private static final String NO_SERVICES_FOUND_ERROR_MESSAGE = "No SALTO Services found in peripheral";
    private static final String TIMEOUT_REACHED_ERROR_MESSAGE = "Timeout has been reached";
    private static final String INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE = "Invalid characteristics found in the service";
    private static final String INVALID_BLE_PROTOCOL_VERSION_ERROR_MESSAGE = "The lock has returned a protocol version that the current SDK version is not compatible with";
    private static final String INVALID_DATA_RECEIVED_ERROR_MESSAGE = "The provided binary information to the Salto Key is not valid";
    private static final String AUTHENTICATION_FAILED_ERROR_MESSAGE = "An authentication error has occurred between the mobile phone and the lock";

    /**
     * Keyed by the int error code. It holds the fifteen entries put in the static block below and
     * is only read afterwards, by MapSaltoException.
     */
    private static final SparseArray<String> dictionarySaltoErrorResult = new SparseArray<>();

    static {
        // Codes 400 to 414 are all distinct, so each put adds a new entry; a repeated key would
        // overwrite the earlier message. Codes 402 and 413 map to the same text, so the message
        // alone cannot tell those two apart.
        dictionarySaltoErrorResult.put(SaltoErrorCodes.CONNECTION_GENERAL_ERROR, CONNECTION_GENERAL_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.PROCESS_ALREADY_RUNNING_ERROR, PROCESS_ALREADY_RUNNING_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INCORRECT_ACCESS_KEY_DATA_ERROR, INCORRECT_ACCESS_KEY_DATA_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR, BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR, BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR, BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.DISCONNECTED_GATT_SERVER_ERROR, DISCONNECTED_GATT_SERVER_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.OPERATION_CANCELLED_ERROR, OPERATION_CANCELLED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.NO_LOCKS_FOUND_ERROR, NO_LOCKS_FOUND_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.NO_SERVICES_FOUND_ERROR, NO_SERVICES_FOUND_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.TIMEOUT_REACHED_ERROR, TIMEOUT_REACHED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INVALID_SERVICE_CHARACTERISTICS_ERROR, INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INVALID_PROTOCOL_VERSION_ERROR, INVALID_BLE_PROTOCOL_VERSION_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INVALID_DATA_RECEIVED_ERROR, INVALID_DATA_RECEIVED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.AUTHENTICATION_FAILED_ERROR, AUTHENTICATION_FAILED_ERROR_MESSAGE);
    }

    /**
     * Returns the message for errorCode and never returns null, since the fallback key is itself
     * in the table.
     */
    public static String MapSaltoException(int errorCode) {
        // indexOfKey gives a negative value when the key is absent. For example, 999 is swapped
        // for 400 and yields "A general error has occurred", while 410 is kept and yields the
        // timeout text.
        if (dictionarySaltoErrorResult.indexOfKey(errorCode) < 0) {
            errorCode = SaltoErrorCodes.CONNECTION_GENERAL_ERROR;
        }

        // Only the local parameter is replaced for the lookup, so callers keep their own value.
        // SaltoException therefore stores the original code even when the message is the general
        // one.
        return dictionarySaltoErrorResult.get(errorCode);

    }
}
