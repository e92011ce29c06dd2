package com.selvalix;

import java.nio.ByteBuffer;

/* Frames built by hand: 16-bit samples are little-endian */
class Frames {

	static byte[] le16(int... samples) {
		byte[] b = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++) {
			b[2 * i] = (byte) samples[i];
			b[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return b;
	}

	static ByteBuffer direct(byte... bytes) {
		ByteBuffer b = ByteBuffer.allocateDirect(bytes.length);
		b.put(bytes).rewind();
		return b;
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
		for (int i = 0; i < s.length; i++) {
			s[i] = (b.get(2 * i) & 0xFF) | (b.get(2 * i + 1) & 0xFF) << 8;
		}
		return s;
	}
}
