/*
 * Describes how long a response field must be: either one exact length or a range from minLength
 * to maxLength, where a maxLength of -1 leaves the range open above.
 */
package com.oblevex.commons.communications;

public class ExpectedLength {

	private boolean isAbsolute;
	private int minLength;
	private int maxLength;
	
	public int getMinLength() {
		return minLength;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public boolean isAbsolute() {
		return isAbsolute;
	}
	
	public int getAbsoluteLength()
	{
		return isAbsolute == true ? maxLength : -1;
	}
	
	public ExpectedLength()
	{
		
	}

	public ExpectedLength( int absoluteLength)
	{
		Initialize(absoluteLength, absoluteLength);
	}
	public ExpectedLength( int minLength, int maxLength)
	{
		Initialize(minLength, maxLength);
	}
	
	private void Initialize(int minLength, int maxLength)
	{
		// The length is absolute only when both bounds agree and are not -1, so (4,4) is absolute
		// and (2,-1) is not.
		isAbsolute = maxLength != -1 && minLength == maxLength;  
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
}
