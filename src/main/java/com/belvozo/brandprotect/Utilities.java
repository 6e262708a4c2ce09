package com.belvozo.brandprotect;

public class Utilities {
	/**
	 * True when every character is a hexadecimal digit: 0-9, a-f or A-F.
	 */
	public static boolean isHexadecimal(final String value) {
		return value.matches("[0-9a-fA-F]*");
	}
}
