/*
 * Checks how SaltoException maps error codes to messages.
 */
package com.oblevex.justinkey.sdk.exceptions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaltoExceptionTest {

	@Test
	public void codeGetsItsMessage() {
		// A known code keeps its number, 414, and takes its own message; MapSaltoException gives
		// the message for a bare code.
		SaltoException e = new SaltoException(SaltoErrorCodes.AUTHENTICATION_FAILED_ERROR);
		assertEquals(414, e.getErrorCode());
		assertEquals("An authentication error has occurred between the mobile phone and the lock", e.getMessage());
		assertEquals("No devices found", SaltoErrorMessages.MapSaltoException(408));
	}

	@Test
	public void unknownCodeKeepsItsCodeWithTheGeneralMessage() {
		// An unlisted code such as 999 keeps its number but gets the general message.
		SaltoException e = new SaltoException(999);
		assertEquals(999, e.getErrorCode());
		assertEquals("A general error has occurred", e.getMessage());
	}
}
