/*
 * Holds a one-way cancellation flag in an AtomicBoolean: cancel() sets it to true and nothing here
 * resets it.
 */
package com.oblevex.commons.synchronization;

import java.util.concurrent.atomic.AtomicBoolean;

public class CancelToken
{
    private AtomicBoolean cancelToken = new AtomicBoolean(false);
    
    public boolean isCancelled()
    {
        return cancelToken.get();
    }
    
    public void cancel() 
    {
        if (!isCancelled())
        {
            cancelToken.set(true);
        }
    }
}
