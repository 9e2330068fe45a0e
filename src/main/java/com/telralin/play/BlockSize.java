/*
 * String constants for three block sizes, held as numeric text.
 */
package com.telralin.play;

public class BlockSize {
	public static final String BLOCK_SIZE_SMALL = "5";
	public static final String BLOCK_SIZE_MEDIUM = "6";
	public static final String BLOCK_SIZE_LARGE = "8";
}
