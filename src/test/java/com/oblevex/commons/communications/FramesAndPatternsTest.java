/*
 * Tests frame building and response pattern matching. ByteArrayFrame assembles hex payloads, and
 * ExpectedResult joins ExpectedLine patterns into one anchored regular expression. SaltoResponse
 * and SaltoRequest then check a received frame against that expression.
 */
package com.oblevex.commons.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblevex.commons.util.HexUtils;

import java.nio.ByteOrder;

import org.junit.Test;

public class FramesAndPatternsTest {

	@Test
	public void buildsFrames() {
		// The two-argument constructor puts the single byte after the array in one argument order
		// and before it in the other, so A0B1 with C2 gives A0B1C2 or C2A0B1.
		assertEquals("A0B1C2", new ByteArrayFrame(HexUtils.hexToByteArray("A0B1"), (byte) 0xC2).getPayLoadAsHex());
		assertEquals("C2A0B1", new ByteArrayFrame((byte) 0xC2, HexUtils.hexToByteArray("A0B1")).getPayLoadAsHex());

		ByteArrayFrame frame = new ByteArrayFrame();
		frame.append((byte) 0x01);
		frame.append(HexUtils.hexToByteArray("0203"));
		// Picks whichever byte order is not the platform's, so the append below must reverse its
		// bytes on any machine.
		ByteOrder otherOrder = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		frame.append(HexUtils.hexToByteArray("0405"), otherOrder);
		// The result is 01, then 0203 as given, then 0405 reversed to 0504: five bytes.
		assertEquals("0102030504", frame.getPayLoadAsHex());
		assertEquals(5, frame.getFrameDataLength());
		// The length is encoded as three big-endian bytes, so 5 becomes 000005.
		assertArrayEquals(HexUtils.hexToByteArray("000005"), frame.getFrameDataLengthAsBytes());

		byte[] part = HexUtils.hexToByteArray("0405");
		ByteArrayFrame twice = new ByteArrayFrame();
		// Appending the same array twice in the reversed order must give 0504 both times; this
		// would fail if the first append had reversed the caller's array in place.
		twice.append(part, otherOrder);
		twice.append(part, otherOrder);
		assertEquals("05040504", twice.getPayLoadAsHex());
	}

	@Test
	public void buildsPatternsWithRangesAdjustmentsAndAnErrorLine() {
		ExpectedResult expected = new ExpectedResult();
		expected.addLine("9000");
		expected.addLine("90", 4);
		expected.addLine("61", 2, -1);
		expected.addLine("6C", 2, 4);
		// No length gives the prefix alone and one length an exact count of hex digits. With two
		// numbers, -1 as the upper bound gives an open range and any other value a closed range.
		assertEquals("^(9000|90[0-9A-Fa-f]{4}|61[0-9A-Fa-f]{2,}|6C[0-9A-Fa-f]{2,4})$", expected.getExpectedResult());

		ExpectedLine error = new ExpectedLine("6A82");
		expected.addErrorLine(error);
		assertEquals(error, expected.getErrorLine());
		// The error line is kept apart from the expected lines, yet it still counts as a match.
		assertEquals(4, expected.getExpectedLines().size());
		assertTrue(expected.IsMatch("6A82"));

		expected.adjustToSize(2);
		// adjustToSize(2) adds 2 to every bound, so even the fixed 9000 gains a suffix of {2}. The
		// error line is placed last and left unchanged.
		assertEquals("^(9000[0-9A-Fa-f]{2}|90[0-9A-Fa-f]{6}|61[0-9A-Fa-f]{4,}|6C[0-9A-Fa-f]{4,6}|6A82)$", expected.getExpectedResult());
		assertTrue(expected.IsMatch("90ABCDEF"));
		// Four hex digits after 90 matched before the adjustment but fall short of the new count
		// of six.
		assertFalse(expected.IsMatch("90ABCD"));

		// The extra numbers shift the bounds, so 2 and 4 shifted by -1 each give {1,3}. Zero
		// bounds, or a negative length, give the bare prefix.
		assertEquals("90", new ExpectedLine("90", 0, 0, 2, -2).toString());
		assertEquals("90[0-9A-Fa-f]{1,3}", new ExpectedLine("90", 2, 4, -1, -1).toString());
		assertEquals("90", new ExpectedLine("90", -1).toString());
		// An ExpectedResult with no lines still builds the anchored group.
		assertEquals("^()$", new ExpectedResult().getExpectedResult());
	}

	@Test
	public void aResponseOutsideThePatternFailsWithItsMessage() {
		ExpectedResult expected = new ExpectedResult();
		expected.addLine("90", 2);

		SaltoResponse ok = new SaltoResponse(new ByteArrayFrame("9001"));
		ok.setExpectedResult(expected);
		// 9001 is 90 followed by two hex digits, so validation assigns no error.
		assertFalse(ok.validate().isErrorAssigned());

		SaltoResponse wrong = new SaltoResponse(new ByteArrayFrame("6A82"));
		wrong.setExpectedResult(expected);
		ErrorResult result = wrong.validate();
		assertTrue(result.isErrorAssigned());
		// A frame outside the pattern gets an ErrorResult carrying this fixed message.
		assertEquals("Error de validación del mensaje", result.getErroMessage());

		SaltoRequest request = new SaltoRequest();
		request.setPayLoad("00A4");
		request.setExpectedResult(expected);
		assertArrayEquals(HexUtils.hexToByteArray("00A4"), request.getPayLoadAsBytes());
		// The request checks the reply against its own pattern: 90FF fits, while a bare 90 lacks
		// the two required digits.
		assertTrue(request.validate(new ByteArrayFrame("90FF")));
		assertFalse(request.validate(new ByteArrayFrame("90")));
	}

	/**
	 * validate with no ExpectedResult set throws instead of returning an error result.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void aResponseWithoutPatternCannotBeValidated() {
		new SaltoResponse(new ByteArrayFrame("9000")).validate();
	}
}
