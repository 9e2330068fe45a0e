/*
 * nextString overwrites one reused buffer with characters that SecureRandom picks uniformly from
 * 62 symbols, then returns a new String, so earlier results stay unchanged; length zero gives an
 * empty string.
 */
package com.telralin.inapppurcahses;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random strings of letters and digits, of a fixed length (used as developer payloads).
 */
public class RandomString {

	private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	private final Random random = new SecureRandom();
	private final char[] buffer;

	public RandomString(int length) {
		buffer = new char[length];
	}

	public String nextString() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		}
		return new String(buffer);
	}
}
