/*
 * Byte-array helpers for hex rendering, circular and bit shifts, concatenation, bitwise OR and
 * big- or little-endian decoding. The circular shifts change and return the given array. concat,
 * Or, shiftRight and the length encoder return new arrays.
 */
package com.oblevex.commons.util;

import java.util.Arrays;

public class ByteUtils {

	public static String byteToHex(byte b) {
		// b & 0xFF gives 0 to 255, so exactly two uppercase digits come out: -1 gives "FF".
		return String.format("%02X", b & 0xFF);
	}

	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte b : a) {
			sb.append(ByteUtils.byteToHex(b));
		}
		return sb.toString();
	}

	/**
	 * Circular shift of bytes.
	 *
	 * @param arr
	 * @param sd ShiftDirection, LEFT OR RIGHT
	 * @return Byte array circular-shifted or null if array is empty(!)
	 */
	public static byte[] shiftCircular(byte[] arr, UtilArray.ShiftDirection sd) {
		// An empty array gives null, not an empty array; a single-element array is returned
		// unchanged.
		if (arr.length == 0)
			return null;

		if (arr.length == 1)
			return arr;

		if (sd == UtilArray.ShiftDirection.LEFT)
			return shiftLeftCircular(arr);

		return shiftRightCircular(arr);
	}

	private static byte[] shiftLeftCircular(byte[] arr) {
		byte first = arr[0];

		// System.arraycopy copies overlapping ranges as if through a temporary, so {1,2,3} becomes
		// {2,3,1}.
		System.arraycopy(arr, 1, arr, 0, arr.length-1);
		arr[arr.length - 1] = first;

		return arr;
	}

	private static byte[] shiftRightCircular(byte[] arr) {
		byte last = arr[arr.length - 1];

		// {1,2,3} becomes {3,1,2}.
		System.arraycopy(arr, 0, arr, 1, arr.length - 1);
		arr[0] = last;

		return arr;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static byte[] concat(byte a, byte[] b) {
		byte[] c = new byte[b.length + 1];
		System.arraycopy(b, 0, c, 1, b.length);
		c[0] = a;
		return c;
	}

	public static byte[] concat(byte[] a, byte b) {
		byte[] c = Arrays.copyOf(a, a.length + 1);
		c[c.length - 1] = b;
		return c;
	}


    /**
     * Three bytes, most significant first: 0x012345 gives {0x01,0x23,0x45}; bits above 24 are
     * dropped.
     */
    public static byte[] getFrameDataLengthAsBytes(int dataLength) {
		byte[] bytelength = new byte[3];
		bytelength[2] = (byte) (dataLength & 0xFF);
		bytelength[1] = (byte) ((dataLength >> 8) & 0xFF);
		bytelength[0] = (byte) ((dataLength >> 16) & 0xFF);
		return bytelength;
	}

	/**
	 * Byte i lands at bit 8*i: {0x01,0x02} gives 0x0201 = 513.
	 */
	public static long getLongLE(byte[] byteArray) {
		long result = 0;
		for (int i = 0; i < byteArray.length; i++) {
			result += ((byteArray[i] & 0xFFl) << (8 * i));
		}
		return result;
	}

	/**
	 * Each step moves the total up one byte: {0x01,0x02} gives 0x0102 = 258.
	 */
	public static long getLongBE(byte[] byteArray) {
		long result = 0;
		for (int i = 0; i < byteArray.length; i++) {
			result = (result << 8) + (byteArray[i] & 0xFF);
		}
		return result;
	}

	/**
	 * Shifts the whole array right by a bit count, with byte 0 most significant and zeros filling
	 * in; bits pushed past the end are lost. {0xAB,0xCD} by 4 gives {0x0A,0xBC}, and by 8 gives
	 * {0x00,0xAB}.
	 */
	public static byte[] shiftRight(byte[] buffer, int bits) {
		byte[] buffer2 = new byte[buffer.length];
		int bitsm = bits % 8;
		// swidth is the shift within a byte, from 1 to 8, or 0 when bits is 0; a multiple of 8
		// uses width 8 and takes a whole previous byte.
		int swidth = bits == 0 ? 0 : (bitsm == 0 ? 8 : bitsm);
		int sphase = bits / 8;
		byte mask0 = (byte) ((1 << (8 - swidth)) - 1);
		byte mask1 = (byte) ~mask0;

		for (int i = 0; i < sphase; i++)
			buffer2[i] = 0;

		// A width of 8 already moves one whole byte, so the byte phase drops by one; for 8 bits
		// sphase becomes 0 and each output byte is the input byte before it.
		if (sphase != 0 && swidth == 8)
			sphase--;

		for (int i = sphase; i < buffer.length; i++) {
			// Joins the low bits of the earlier source byte with the high bits of its own source
			// byte; out-of-range indexes read 0, and the masks clear sign bits that >> brings in
			// from negative bytes.
			buffer2[i] = (byte) ((getClampByte(buffer, i-sphase-1, (byte)0) << (8-swidth)) & mask1 | (getClampByte(buffer, i-sphase,(byte)0) >> swidth) & mask0);
		}
		return buffer2;
	}

	public static byte[] Or(byte[] a, byte[] b) {
		// Arrays of different lengths give null.
		if(a.length != b.length) return null;

		byte[] or = new byte[a.length];

		for(int i=0;i<or.length;i++) {
			or[i] = (byte) (a[i] | b[i]);
		}

		return or;
	}

	private static byte getClampByte(byte[] buffer, int index, byte init) {
		return ((index < 0) || (index >= buffer.length)) ? init : buffer[index];
	}

}
