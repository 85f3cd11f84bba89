/*
 * Carries a task's outcome: a status, a message, typed result data and an optional ErrorResult.
 * The status starts as CORRECT. setErrorResult switches it to ERROROCCURRED, and a later setResult
 * call can overwrite it.
 */
package com.oblevex.commons.synchronization;

import com.oblevex.commons.communications.ErrorResult;

public class SaltoTaskResult<T> {

	public enum Result {
		CANCELLED, CORRECT, ERROROCCURRED
	}

	private Result result = Result.CORRECT;
	private String message;
	private T resultData;
	
	private ErrorResult errorResult; 
	
	public Result getResultStatus() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * True only when an ErrorResult is present and itself reports an assigned error; an
	 * ERROROCCURRED status alone does not make this true.
	 */
	public boolean IsErrorAssigned()
	{
		return this.errorResult != null && this.errorResult.isErrorAssigned();
	}
	
	public ErrorResult getErrorResult()
	{
		return this.errorResult;
	}
	
	public void setErrorResult(ErrorResult errorResult)
	{
		this.errorResult = errorResult;
		this.result = Result.ERROROCCURRED;
	}

	public T getResult()
	{
		return this.resultData;
	}
	
	public void setResultData(T result)
	{
		this.resultData = result;
	}
}
