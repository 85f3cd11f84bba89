/*
 * Wraps a received frame, checks it against an ExpectedResult and reports the outcome as an
 * ErrorResult.
 */
package com.oblevex.commons.communications;

import com.oblevex.commons.util.ByteUtils;

public class SaltoResponse {
	
	protected IFrame frame;
	/**
	 * This starts null, so setExpectedResult must be called before validate, which otherwise
	 * throws UnsupportedOperationException.
	 */
	protected ExpectedResult expectedResult;
	
	public void setExpectedResult(ExpectedResult expectedResult)
	{
		this.expectedResult = expectedResult;
	}
	
	public IFrame getFrame()
	{
		return frame;
	}
	
	public String getFrameAsHex()
	{
		return ByteUtils.byteArrayToHex(frame.getFrameData());
	}
	
	public SaltoResponse(IFrame frame)
	{
		this.frame=frame;
	}
	
	public ErrorResult validate()
	{
		ErrorResult errorResult = new ErrorResult();
		if (expectedResult != null)
		{
			// A match leaves the error flag false, and a mismatch sets it with a fixed message;
			// the cast requires the frame to be a Frame.
			if (expectedResult.IsMatch(((Frame)frame).getPayLoadAsHex()))
			{
				errorResult.setErrorAssigned(false);				
			}
			else
			{
				errorResult.setErrorAssigned(true);
				errorResult.setErroMessage("Error de validación del mensaje");
			}
		}	
		else
		{
			throw new UnsupportedOperationException("validate");
		}
		return errorResult;
	}
}
