/*
 * Holds one command to send: its payload as a hex string, an attempt count, a timeout that starts
 * at -1, and an ExpectedResult that validate checks a received frame against.
 */
package com.oblevex.commons.communications;

import com.oblevex.commons.util.HexUtils;

public class SaltoRequest {

	private String payLoad;
	protected ExpectedResult expectedResult = new ExpectedResult();
	private int attemptNum;
	private int timeout=-1;

	public ExpectedResult getExpectedResult()
	{
		return expectedResult;
	}
	
	
	public void setExpectedResult(ExpectedResult expectedResult)
	{
		this.expectedResult = expectedResult;
	}
	
	/**
	 * The frame must be a Frame, because the check reads its payload as hex, and a null
	 * ExpectedResult makes this method throw UnsupportedOperationException.
	 */
	public boolean validate(IFrame frame)
	{
		if (expectedResult != null)
		{
			return expectedResult.IsMatch(((Frame)frame).getPayLoadAsHex());
		}	
		else
		{
			throw new UnsupportedOperationException("validate");
		}
	}

	public String getPayLoad() {
		return payLoad;
	}
	
	public byte[] getPayLoadAsBytes() {
		// The hex string is converted again on each call.
		return HexUtils.hexToByteArray(payLoad);
	}
	
	public void setPayLoad(String payLoad) {
		this.payLoad = payLoad;
	}

	public int getAttemptNum() {
		return attemptNum;
	}
	public void setAttemptNum(int attemptNum) {
		this.attemptNum = attemptNum;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	
	
	
}
