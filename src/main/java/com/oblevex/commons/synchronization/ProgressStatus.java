/*
 * Holds a percent and a message that are set once at construction; the one-argument constructor
 * supplies an empty message.
 */
package com.oblevex.commons.synchronization;

public class ProgressStatus implements IProgressStatus {

	private int percent;
	private String message;

	public ProgressStatus(int percent) {
		this(percent, "");
	}
	
	public ProgressStatus(int percent, String message) {
		this.percent = percent;
		this.message = message;
	}
	
	@Override
	public int getPercent() {
		return percent;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
