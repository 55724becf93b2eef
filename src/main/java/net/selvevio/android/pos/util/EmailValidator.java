/*
 * The pattern is compiled once and must match the whole string; the last domain label has to be at
 * least two letters long, and a null argument throws instead of returning false.
 */
package net.selvevio.android.pos.util;

import java.util.regex.Pattern;

/**
 * Checks the syntax of an e-mail address: local part, "@", and a domain with at least one dot.
 */
public class EmailValidator {

	private static final Pattern PATRON_EMAIL = Pattern
			.compile("^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

	public static boolean validate(final String email) {
		return PATRON_EMAIL.matcher(email).matches();
	}
}
