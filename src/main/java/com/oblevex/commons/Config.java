package com.oblevex.commons;

import java.util.TimeZone;

/**
 * The timezone is read once, when the class loads, so later changes to the device default are not
 * seen.
 */
public class Config {

	/** timezone in which clocks will be set */
	public static final TimeZone SALTO_TIMEZONE = TimeZone.getDefault();
}
