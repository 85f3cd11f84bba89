package com.oblevex.justinkey.sdk.exceptions;

/**
 * Codes run contiguously from 400 to 414, and each needs a matching entry in SaltoErrorMessages.
 * Any code without one gets the general error message.
 */
public interface SaltoErrorCodes {

    //A general error has occurred
    int CONNECTION_GENERAL_ERROR = 400;

    //Process already running
    int PROCESS_ALREADY_RUNNING_ERROR = 401;

    //The provided binary information to the Salto Key is not valid
    int INCORRECT_ACCESS_KEY_DATA_ERROR = 402;



    //Bluetooth is not supported by the device
    int BLUETOOTH_NOT_SUPPORTED_ERROR = 403;

    //Bluetooth feature is not enabled
    int BLUETOOTH_FEATURE_NOT_ENABLED_ERROR = 404;

    //Bluetooth is not activated or is not ready yet
    int BLUETOOTH_NOT_INITIALIZED_ERROR = 405;



    //GATT (Generic Attribute Profile) server disconnected.
    int DISCONNECTED_GATT_SERVER_ERROR = 406;

    //Cancelled
    int OPERATION_CANCELLED_ERROR = 407;



    //"No devices found"
    int NO_LOCKS_FOUND_ERROR = 408;

    //"No SALTO Services found in peripheral"
    int NO_SERVICES_FOUND_ERROR = 409;

    //Timeout has been reached
    int TIMEOUT_REACHED_ERROR = 410;

    //"Invalid characteristics found in the service"
    int INVALID_SERVICE_CHARACTERISTICS_ERROR = 411;



    //The lock has returned a protocol version that the current SDK version is not compatible with
    int INVALID_PROTOCOL_VERSION_ERROR = 412;



    //The provided binary information to the Salto Key is not valid
    int INVALID_DATA_RECEIVED_ERROR = 413;

    /**
     * Error de autenticación.
     */
    //An authentication error has occurred between the mobile phone and the lock
    int AUTHENTICATION_FAILED_ERROR = 414;
}
