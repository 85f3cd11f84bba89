package com.oblevex.justinkey.sdk.fsm;

// Fields that the FSM for reading protocol versions will use to store information
// about the current flow, like the lock protocol version
public final class FlowContextGetVersion extends FlowContext {

    // The lock protocol version read
    public String lockProtocolVersion;

    public FlowContextGetVersion() {
    }

    /**
     * Clears the version that was read and the exception. The timer is kept.
     */
    @Override
    public void cleanup() {
       lockProtocolVersion = null;
       exception = null;
    }
}
