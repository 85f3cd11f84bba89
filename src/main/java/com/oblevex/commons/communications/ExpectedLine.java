/*
 * Turns one expected response line into a regular-expression fragment: literal text followed, when
 * a length is set, by a hex character class with a repetition count. The count comes from an
 * ExpectedLength shifted by adjustSize, which ExpectedResult.adjustToSize sets on each of its
 * lines before ExpectedResult joins the fragments into one alternation.
 */
package com.oblevex.commons.communications;

public class ExpectedLine {

	private static String allowedBytes="[0-9A-Fa-f]";
	private String text;
	private ExpectedLength expectedLength;
	/**
	 * This value is added to every bound before it is written, so an absolute length of 4 with
	 * adjustSize 2 ends the fragment in {6}.
	 */
	private int adjustSize=0;
	
	public int getAdjustSize() {
		return adjustSize;
	}
	public void setAdjustSize(int adjustSize) {
		this.adjustSize = adjustSize;
	}
	public ExpectedLength getExpectedLength() {
		return expectedLength;
	}
	protected String getText() {
		return text;
	}
	protected void setText(String text) {
		this.text = text;
	}
	
	public ExpectedLine()
	{
		
	}
	
	/**
	 * A plain text line gets an absolute length of 0, so with adjustSize 0 GetLengthString returns
	 * null and toString gives only the text.
	 */
	public ExpectedLine(String text)
	{
		this.text = text;
		this.expectedLength = new ExpectedLength(0);
	}
	
	public ExpectedLine(String text,int absoluteLength)
	{
		// this(text) first installs the zero length, and the next line replaces it.
		this(text);
		this.expectedLength = new ExpectedLength(absoluteLength);
	}
	
	public ExpectedLine(String text,int minLength, int maxLenght)
	{
		this(text);
		this.expectedLength = new ExpectedLength(minLength, maxLenght);
	}

	public ExpectedLine(String text, ExpectedLength expectedLength)
	{
		this(text);
		this.expectedLength = expectedLength;
	}
	
	public ExpectedLine(String text, int minLength, int maxLength, int absoluteLength, int adjustSize)
	{
		this.text = text;
		this.adjustSize = adjustSize;
		// An absoluteLength other than -1 takes precedence, and minLength and maxLength are then
		// ignored.
		if (absoluteLength != -1)
		{
			expectedLength = new ExpectedLength(absoluteLength);
		}
		else
		{
			expectedLength = new ExpectedLength(minLength, maxLength);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(text);
		String lengthStr = GetLengthString();
		// When the length string is null, no hex class is appended and the line must match its
		// text exactly.
		if (lengthStr != null)
		{
			sb.append(allowedBytes).append(lengthStr);
		}
		return sb.toString();
	}
	
	/**
	 * Text "90" with absolute 4 gives "90[0-9A-Fa-f]{4}", and the range (2,-1) gives "{2,}".
	 * Returns null when the absolute length plus the adjustment is not positive, or a range's
	 * minimum plus the adjustment is negative.
	 */
	private String GetLengthString()
	{
		StringBuilder sb = new StringBuilder("");
		int min = expectedLength.getMinLength();
		int max = expectedLength.getMaxLength();

		if (expectedLength.isAbsolute())
		{
			int lenght = expectedLength.getAbsoluteLength();
			if (lenght+adjustSize > 0)
			{
				sb.append("{").append(lenght+adjustSize).append("}");
			}
			else
			{
				return null;
			}	
		}
		else
		{
			if (max != -1 && min+adjustSize == max+adjustSize)
			{
				if (min+adjustSize > 0)
				{
					sb.append("{").append(min+adjustSize).append("}");
				}
			}
			else
			{
				if (min+adjustSize >= 0)
				{
					sb.append("{").append(min+adjustSize).append(",");
					if (max != -1)
					{
						sb.append(max+adjustSize);
					}
					sb.append("}");
				}
				else
				{
					return null;
				}
			}
		}
		return sb.toString();
	}

	
}
