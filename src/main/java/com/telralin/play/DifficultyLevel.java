/*
 * String constants naming three difficulty levels as plain text.
 */
package com.telralin.play;

public class DifficultyLevel {
	public static final String EASY = "easy";
	public static final String NORMAL = "normal";
	public static final String DIFFICULT = "difficult";
}
