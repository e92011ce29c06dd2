/*
 * Test helpers that pack ints into little-endian 16-bit bytes, wrap bytes in a direct buffer, and
 * read a buffer back as unsigned bytes or samples by absolute index, so the position stays
 * unchanged.
 */
package com.selvalix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/* Frames built by hand: 16-bit samples are little-endian */
class Frames {

	static byte[] le16(int... samples) {
		ByteBuffer b = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int s : samples) {
			b.putShort((short) s);
		}
		return b.array();
	}

	static ByteBuffer direct(byte... bytes) {
		// rewind returns the position to 0 after put, so the code under test reads from the first
		// byte.
		return (ByteBuffer) ByteBuffer.allocateDirect(bytes.length).put(bytes).rewind();
	}

	static int[] bytes(ByteBuffer b) {
		int[] s = new int[b.capacity()];
		for (int i = 0; i < s.length; i++) {
			s[i] = b.get(i) & 0xFF;
		}
		return s;
	}

	static int[] samples(ByteBuffer b) {
		int[] s = new int[b.capacity() / 2];
		// This switches the caller's buffer to little-endian as a side effect.
		b.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < s.length; i++) {
			// getChar reads 16 bits unsigned, so 65535 comes back as 65535, not −1.
			s[i] = b.getChar(2 * i);
		}
		return s;
	}
}
