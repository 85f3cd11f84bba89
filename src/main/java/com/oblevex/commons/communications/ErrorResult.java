/*
 * Carries the outcome of validating a response: a flag that says whether an error was recorded,
 * and its message.
 */
package com.oblevex.commons.communications;

public class ErrorResult {

	//flag para saber si se ha procesado algun error
	private boolean errorAssigned = false;
	public boolean isErrorAssigned() {
		return errorAssigned;
	}
	public void setErrorAssigned(boolean errorAssigned) {
		this.errorAssigned = errorAssigned;
	}
	public String getErroMessage() {
		return erroMessage;
	}
	public void setErroMessage(String erroMessage) {
		this.erroMessage = erroMessage;
	}
	private String erroMessage;
	
	
	public ErrorResult()
	{
		
	}

	/**
	 * Giving a message marks the error as assigned, while the no-argument form leaves the flag
	 * false and the message null.
	 */
	public ErrorResult(String errorMessage)
	{
		this.erroMessage = errorMessage;
		this.errorAssigned = true;
	}
}
