package com.dalvivan.molibaoku.util;

import java.util.regex.Pattern;

/**
 * Checks of what the user types (a helper, despite its name).
 */
public class VerificationActivity {

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * True for an 11-digit mainland mobile number.
	 */
	public static boolean checkMobile(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
