/*
 * Colouring modes, each tied to a fixed int code from 1 to 6 that is passed to the native
 * depth-colouring functions.
 */
package com.selvalix;

import java.util.NoSuchElementException;

public enum Rgb_Type {

	LINEAR_HISTOGRAM(1),
	PSYCHEDELIC_SHADES(2),
	PSYCHEDELIC(3),
	RAINBOW(4),
	CYCLIC_RAINBOW(5),
	CYCLIC_RAINBOW_HISTOGRAM(6);
	
	private final int mValue;
	public int toNative() { return mValue; }
	
	/**
	 * Does a linear search over values(). For example, 4 returns RAINBOW, and 0 or 7 throws
	 * NoSuchElementException.
	 */
	public static Rgb_Type fromNative(int value) {
		for (Rgb_Type type : values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		
		throw new NoSuchElementException();
	}
	
	private Rgb_Type(int value) {
		mValue = value;
	}
	
}
