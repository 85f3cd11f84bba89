/*
 * Checks the byte, hex, array and Base64 helpers against fixed inputs and their expected outputs,
 * including the edge cases where a helper returns null instead of an array.
 */
package com.oblevex.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BytesTest {

	/**
	 * Parses hex text into bytes; the test below shows that either letter case is accepted.
	 */
	private static byte[] hex(String s) {
		return HexUtils.hexToByteArray(s);
	}

	@Test
	public void bytesHexArraysAndBase64() {
		// Each byte becomes two upper-case digits, so the signed -1 prints as FF and 127 as 7F.
		assertEquals("00FF7F", ByteUtils.byteArrayToHex(new byte[]{0, -1, 127}));
		assertArrayEquals(new byte[]{0x1F, (byte) 0xAB}, hex("1fAB"));
		// A single digit is parsed on its own, so "F" gives 15.
		assertEquals(15, HexUtils.hexToByte("F"));
		// Each pair of digits becomes one character: 0x41 and 0x42 give "AB".
		assertEquals("AB", HexUtils.hexStringToAscii("4142"));
		// Each concat overload, for a single leading element, a single trailing element or two
		// arrays, gives the same three elements in order.
		assertArrayEquals(hex("010203"), ByteUtils.concat((byte) 1, hex("0203")));
		assertArrayEquals(hex("010203"), ByteUtils.concat(hex("0102"), (byte) 3));
		assertArrayEquals(hex("010203"), ByteUtils.concat(hex("01"), hex("0203")));
		assertArrayEquals(new String[]{"a", "b", "c"}, UtilArray.concat("a", new String[]{"b", "c"}));
		assertArrayEquals(new String[]{"a", "b", "c"}, UtilArray.concat(new String[]{"a", "b"}, "c"));
		assertArrayEquals(new String[]{"a", "b", "c"}, UtilArray.concat(new String[]{"a"}, new String[]{"b", "c"}));
		assertEquals("YTpi", Base64Utils.encodeBase64String("a", "b"));
	}

	@Test
	public void oddLengthOrNonHexTextIsNotHex() {
		// Text counts as hex only when it has an even number of digits and every character is a
		// hex digit in either case, so "ABC" and "0G" both fail.
		assertTrue(HexUtils.isHex("0A1b"));
		assertFalse(HexUtils.isHex("ABC"));
		assertFalse(HexUtils.isHex("0G"));
		assertTrue(HexUtils.isNotHex("A"));
	}

	@Test
	public void shiftsAndEndianness() {
		// The array is shifted as one big-endian number, with zeros entering at the top and low
		// bits dropped: 0xABCDEF shifted by 12 bits is 0x000ABC, and by 1 bit is 0x55E6F7.
		assertArrayEquals(hex("000ABC"), ByteUtils.shiftRight(hex("ABCDEF"), 12));
		assertArrayEquals(hex("00ABCD"), ByteUtils.shiftRight(hex("ABCDEF"), 8));
		assertArrayEquals(hex("55E6F7"), ByteUtils.shiftRight(hex("ABCDEF"), 1));
		assertArrayEquals(hex("ABCDEF"), ByteUtils.shiftRight(hex("ABCDEF"), 0));
		// LEFT moves the first byte to the end and RIGHT moves the last byte to the front; an
		// empty array gives null rather than an empty result.
		assertArrayEquals(hex("020301"), ByteUtils.shiftCircular(hex("010203"), UtilArray.ShiftDirection.LEFT));
		assertArrayEquals(hex("030102"), ByteUtils.shiftCircular(hex("010203"), UtilArray.ShiftDirection.RIGHT));
		assertNull(ByteUtils.shiftCircular(new byte[0], UtilArray.ShiftDirection.LEFT));
		assertArrayEquals(new Integer[]{3, 1, 2}, UtilArray.shiftCircular(new Integer[]{1, 2, 3}, UtilArray.ShiftDirection.RIGHT));
		// 01 02 read little-endian is 0x0201 = 513, and read big-endian is 0x0102 = 258.
		assertEquals(513, ByteUtils.getLongLE(hex("0102")));
		assertEquals(258, ByteUtils.getLongBE(hex("0102")));
		// Four FF bytes read as 4294967295, so a set top bit does not make the long negative.
		assertEquals(0xFFFFFFFFL, ByteUtils.getLongBE(hex("FFFFFFFF")));
		// The length is written as three big-endian bytes: 300 = 0x00012C.
		assertArrayEquals(hex("00012C"), ByteUtils.getFrameDataLengthAsBytes(300));
		// Bytes are ORed pairwise, and arrays of different lengths give null.
		assertArrayEquals(hex("F3"), ByteUtils.Or(hex("F0"), hex("03")));
		assertNull(ByteUtils.Or(hex("F0"), hex("0300")));
	}
}
