/*
 * Builds Frame payloads from one byte, a byte array, a byte joined before or after an array, or a
 * hex string converted to bytes.
 */
package com.oblevex.commons.communications;

import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.HexUtils;

public class ByteArrayFrame extends Frame{

	/**
	 * The payload stays null until Frame.append stores the first data it is given.
	 */
	public ByteArrayFrame (){}
	public ByteArrayFrame(byte data)
	{
		super(new byte[]{data});
	}
	public ByteArrayFrame(byte[] data)
	{
		super(data);
	}
	public ByteArrayFrame (byte d1, byte[] d2)
	{
		super(ByteUtils.concat(d1,d2));
	}
	
	/**
	 * The frame is d1 followed by d2.
	 */
	public ByteArrayFrame (byte[] d1, byte d2)
	{
		super(ByteUtils.concat(d1,d2));
	}
	
	public ByteArrayFrame(String hexData) {
		this(HexUtils.hexToByteArray(hexData));
	}
}
