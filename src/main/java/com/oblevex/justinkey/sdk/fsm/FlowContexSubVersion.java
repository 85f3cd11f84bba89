package com.oblevex.justinkey.sdk.fsm;

// Fields that the FSM will use to store information
// about the current flow, like the received randoms
public final class FlowContexSubVersion extends FlowContext {
    
    // Random received from the lock
    public String receivedRandom;

    // Communication result
    public int authResult;

    public FlowContexSubVersion() {
    }

    /**
     * Clears the random and the exception only. The values in authResult and timer are kept.
     */
    @Override
    public void cleanup() {
       receivedRandom = null;
       exception = null;
    }
}
