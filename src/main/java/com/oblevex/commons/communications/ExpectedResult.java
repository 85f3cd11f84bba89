/*
 * Collects expected response lines and one optional error line, joins their regular-expression
 * fragments into one anchored alternation, and tests a hex string against it. SaltoRequest and
 * SaltoResponse each hold one of these and pass it the frame payload as hex.
 */
package com.oblevex.commons.communications;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ExpectedResult {

	private List<ExpectedLine> expectedLines;
	public ExpectedLine getErrorLine() {
		return errorLine;
	}

	private ExpectedLine errorLine;
	
	public List<ExpectedLine> getExpectedLines() {
		return expectedLines;
	}

	public ExpectedResult()
	{
		expectedLines = new ArrayList<ExpectedLine>();
	}
	
	public void addLine(String line)
	{
		expectedLines.add(new ExpectedLine(line));
	}
	
	public void addLine(String line, int minLength, int maxLength)
	{
		expectedLines.add(new ExpectedLine(line, minLength, maxLength));
	}
	
	public void addLine(String line, int absoluteLength)
	{
		expectedLines.add(new ExpectedLine(line, absoluteLength));
	}
	
	public void addLine(ExpectedLine line)
	{
		expectedLines.add(line);
	}
	
	public void addErrorLine(ExpectedLine line)
	{
		errorLine = line;
	}
	
	//construye la expresion regular para comprar la cadena de respuesta
	public String getExpectedResult()
	{
		StringBuilder sb= new StringBuilder("");
		// With the line "90" at absolute length 4, the line "6A00" and no error line, the result
		// is ^(90[0-9A-Fa-f]{4}|6A00)$. With no lines and no error line, the result is ^()$.
		if (expectedLines != null || errorLine != null)
		{
			sb.append("^(");
			if (expectedLines != null)
			{
				for(int i = 0;i<expectedLines.size();i++)
				{
					sb.append(expectedLines.get(i).toString());
					// A bar follows every line except the last, and follows the last one too when
					// an error line comes after it.
					if (i != expectedLines.size()-1 || (i == expectedLines.size()-1 && errorLine != null))
					{
						sb.append("|");
					}
				}
			}
			if (errorLine != null)
			{
				sb.append(errorLine.toString());
			}
			sb.append(")$");
		}
		return sb.toString();
	}
	
	public boolean IsMatch(String data, String regExp)
	{
		// The pattern is compiled on every call, and its ^ and $ anchors make find require a match
		// of the whole string.
		return Pattern.compile(regExp).matcher(data).find();
	}
	
	public boolean IsMatch(String data)
	{
		return IsMatch(data, this.getExpectedResult());
	}
	
	public void adjustToSize(int  adjustSize)
	{
		// The error line is left untouched and keeps its own adjustSize.
		for (ExpectedLine line: expectedLines)
		{
			line.setAdjustSize(adjustSize);
		}
	}
	
}
