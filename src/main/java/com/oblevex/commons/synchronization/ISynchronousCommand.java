/*
 * Declares a command that runs on the calling thread and returns a SaltoTaskResult.
 */
package com.oblevex.commons.synchronization;

public interface ISynchronousCommand<T> {
	public SaltoTaskResult<T> executeSync();
}
