package com.oblevex.commons.communications;

/**
 * Exposes a frame's bytes and their count, which Frame takes from its payload.
 */
public interface IFrame {
	
	public int getFrameDataLength();
    public byte[] getFrameData();

}
