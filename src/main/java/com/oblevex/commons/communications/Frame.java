package com.oblevex.commons.communications;

import com.oblevex.commons.util.ByteUtils;

import java.nio.ByteOrder;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Byte payload of a message, null until it is set or appended.
 */
public abstract class Frame implements IFrame{

	protected byte[] payLoad;

	public Frame(){}
	public Frame(byte[] payLoad)
	{
		this.payLoad=payLoad;
	}
	
	@Override
	public int getFrameDataLength() {
		// Throws NullPointerException while the payload is still null.
		return payLoad.length;
	}

    public byte[] getFrameDataLengthAsBytes(){
    	return ByteUtils.getFrameDataLengthAsBytes(payLoad.length);
    }
	
	@Override
	public byte[] getFrameData() {
		return payLoad;
	}

	public String getPayLoadAsHex()
	{
		return ByteUtils.byteArrayToHex(payLoad);
	}

    public void append(byte b){
    	payLoad = ArrayUtils.add(payLoad, b); 
    }
    public void append(byte[] data){
    	// Native order means the data is not reversed.
    	append(data, ByteOrder.nativeOrder());
    }

    /**
     * Append un dato al frame, si el byte order es distinto al sistema realiza la reversion del array
     * @param data
     * @param order
     */
    public void append(byte[] data, ByteOrder order){
    	// ArrayUtils.reverse works in place, so a copy is reversed and the caller's array stays as it is.
    	if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN && order == ByteOrder.BIG_ENDIAN ||
    		ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN && order == ByteOrder.LITTLE_ENDIAN)
		{
			data = ArrayUtils.clone(data);
			ArrayUtils.reverse(data);
		}
    	if (payLoad == null){
    		// The array is kept without copying, so later changes to it show in the payload.
    		payLoad = data;
    	}
    	else{
    		payLoad = ArrayUtils.addAll(payLoad, data);
    	}
    }
	
}
