/*
 * Converts hex text to bytes and strings. hexToByte parses one or two hex digits, and
 * hexToByteArray parses the text two characters at a time through it. isHex and isNotHex report
 * whether that parse throws. hexStringToAscii decodes the parsed bytes as UTF-8.
 */
package com.oblevex.commons.util;

import java.nio.charset.Charset;

public class HexUtils {

	public static byte hexToByte(String hex)
	{
		int lenStr = hex.length();
		if ( lenStr != 1 && lenStr != 2 ) // Just one byte
			throw new IllegalArgumentException("Hex string must have length 1 or 2 in order to convert to byte");
		// Character.digit gives -1 for a character that is not a hex digit.
		for ( int i = 0; i < lenStr; i++ )
			if ( Character.digit(hex.charAt(i), 16) < 0 )
				throw new IllegalArgumentException("Not a hex digit: " + hex.charAt(i));
		
		if ( lenStr == 1 ) // Single hex digit
		{
			return (byte) Character.digit(hex.charAt(0), 16);
		}
		else
		{
			// The first digit is shifted up four bits: "A5" gives 0xA5, which is -91 as a byte.
			return (byte) ( (Character.digit(hex.charAt(0), 16)<<4) + Character.digit(hex.charAt(1), 16) ); 
		}
	}
	
	public static byte[] hexToByteArray(String hexStr) {
		int lenStr = hexStr.length();
		// An odd length throws, because the last substring runs past the end, so isHex reports
		// false; an empty string gives an empty array.
		byte[] data = new byte[lenStr / 2];
		
		for ( int i = 0; i < lenStr; i += 2 ) 
		{
			data[i/2] = HexUtils.hexToByte(hexStr.substring(i,i+2));
		}
		return data;
	}
	
	public static boolean isHex(String hexStr)
	{
		boolean isOK = true;
		try 
		{
			HexUtils.hexToByteArray(hexStr);
		}
		catch ( Exception e )
		{
			isOK = false;
		}
		
		return isOK;
	}
	
	public static boolean isNotHex(String hexStr)
	{
		return !HexUtils.isHex(hexStr); 
	}

	public static String hexStringToAscii(String hexStr)
	{
		byte[] bytes = HexUtils.hexToByteArray(hexStr);

		return new String(bytes, Charset.forName("UTF-8"));
	}
	
}
