package com.oblevex.commons.communications;

import android.nfc.tech.TagTechnology;

/**
 * Adds raw byte exchange, a timeout and the largest transceive length to Android's TagTechnology.
 */
public interface ITagReader extends TagTechnology{
	public byte[] transceive(byte[] data);
	public void setTimeout(int timeout);
	public int getTimeout();
	public int getMaxTransceiveLength(); 
}
