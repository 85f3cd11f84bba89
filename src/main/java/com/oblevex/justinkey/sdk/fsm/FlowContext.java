package com.oblevex.justinkey.sdk.fsm;

import com.oblevex.justinkey.sdk.exceptions.SaltoException;
import au.com.ds.ef.StatefulContext;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Base state shared by every flow context. Each subclass adds the fields its own flow needs.
 */
public abstract class FlowContext extends StatefulContext {
    public static final long serialVersionUID = 1L;
    public StopWatch timer;
    public SaltoException exception;

    /**
     * Each context gets its own StopWatch, which starts out not running.
     */
    public FlowContext() {
        timer = new StopWatch();
    }

    /**
     * Clears the flow state stored in the context.
     */
    protected void cleanup() {
        //Implement in subclasses if needed.
    }
}
