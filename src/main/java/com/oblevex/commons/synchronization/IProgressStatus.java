/*
 * Exposes a progress percentage and its message for progress reports.
 */
package com.oblevex.commons.synchronization;

public interface IProgressStatus {
	public int getPercent();
	public String getMessage();
}
