package com.oblevex.justinkey.sdk.fsm;

import com.oblevex.justinkey.sdk.fsm.easyflow.EventEnum;
import com.oblevex.justinkey.sdk.fsm.easyflow.StateEnum;

/**
 * States and events of the access flow.
 */
public class SaltoAccessFlow {

    //những trạng thái của luồng truy cập
    public enum States implements StateEnum {
        /**
         * Constants are referred to by their names through StateEnum and EventEnum. Renaming a
         * constant changes the name that name() reports.
         */
        IDLE, //khởi trạng thái
        CONNECTING, // đang kết nối
        CONNECTED_WITH_SERVICES, //đã kết nối với các dịch vụ(service)
        READ_PROTOCOL_INFO,
        HANDLE_PROTOCOL_VERSION,
        WRITE_IDD_AND_AT,
        WRITE_IDD_AT,
        READ_RANDOM_NONCE,
        ENABLE_INDICATION,
        WRITE_SIGNED_RANDOM,
        WAIT_SIGN_RESULT,
        PROCESS_OK,
        END
    }

    //những sự kiện của luồng truy cập
    public enum Events implements EventEnum {
        unexpectedResponse, //sự kiện phản hồi không mong đợi
        connecting, //sự kiện đang kết nối
        connectedWithServices, //sự kiện đã kết nối với các dịch vụ
        // Request the protocol version read
        readProtocolInfo,
        // Protocol version read from the lock
        receivedProtocolInfo,
        // Enable the indication
        enableIndication,
        // Write the IDD and AT
        writeIddAndAt,
        /**
         * Acknowledgement that follows writeIddAndAt.
         */
        writeIddAndAtAck,
        // Read the random
        readRandom,
        // Random received from the lock
        randomReceived,
        // Write the signed random.
        writeRandomSigned,
        /**
         * Acknowledgement that follows writeRandomSigned.
         */
        writeRandomSignedAck,
        disconnect

    }
}
