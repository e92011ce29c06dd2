package com.selvalix;

import static com.selvalix.Frames.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;

public class RawDataTest {

	/* depth and colour 100 100 2 1, R = I, T = (100, 0, 0), no distortion, baseline 25: depth = 10000 / shift,
	   colour pixel x = u + 10000 / s, y = v */
	static final String CALIB = "100 100 2 1 100 100 2 1 1 0 0 0 1 0 0 0 1 100 0 0 0 0 0 0 0 25";

	final SelvalixDevice device = new SelvalixDevice();
	final ByteBuffer dst = ByteBuffer.allocateDirect(8);

	@Before
	public void init() {
		assertEquals(0, device.init(CALIB));
	}

	@Test
	public void unpackRaw10() {
		assertEquals(0, device.unPackRaw10(direct((byte) 0x01, (byte) 0x80, (byte) 0xFF, (byte) 0x00, (byte) 0xE4), dst, 4, 1));
		assertArrayEquals(new int[] {4, 513, 1022, 3}, samples(dst));
	}

	@Test
	public void unpackRaw12() {
		byte[] raw = {0x12, (byte) 0xAB, 0x5C, 0x00, 0x01, 0x4A};
		assertEquals(0, device.unPackRaw12(direct(raw), dst, 2, 2));
		assertArrayEquals(new int[] {300, 2741, 10, 20}, samples(dst));
		dst.clear();
		assertEquals(0, device.unPackRaw12(raw, dst, 2, 2));
		assertArrayEquals(new int[] {300, 2741, 10, 20}, samples(dst));
	}

	@Test
	public void shiftToDepth() {
		assertEquals(0, device.shift9_2ToDepth(direct(le16(0, 4, 3, 40000)), dst, 4, 1));
		assertArrayEquals(new int[] {0, 2500, 3333, 0}, samples(dst));
		assertEquals(0, device.shift9_2ToDepth(le16(10, 0, 0, 1), dst, 2, 2));
		assertArrayEquals(new int[] {1000, 0, 0, 10000}, samples(dst));
	}

	@Test
	public void rawToDepth() {
		assertEquals(0, device.raw10Data2Depth(direct((byte) 1, (byte) 0, (byte) 2, (byte) 0, (byte) 0), dst, 4, 1));
		assertArrayEquals(new int[] {2500, 0, 1250, 0}, samples(dst));
		byte[] raw12 = {0x00, 0x01, 0x4A, 0x00, 0x00, 0x01};
		assertEquals(0, device.raw12Data2Depth(direct(raw12), dst, 2, 2));
		assertArrayEquals(new int[] {1000, 500, 10000, 0}, samples(dst));
		assertEquals(0, device.raw12Data2Depth(raw12, dst, 4, 1));
		assertArrayEquals(new int[] {1000, 500, 10000, 0}, samples(dst));
	}

	@Test
	public void mappingDepth2ColorKeepsTheNearest() {
		ByteBuffer colour = direct(le16(7, 7, 7, 7));
		assertEquals(0, device.mappingDepth2Color(direct(le16(5000, 10000, 0, 0)), 4, 1, colour, 4, 1, false));
		assertArrayEquals(new int[] {0, 0, 5000, 0}, samples(colour));
		assertEquals(0, device.loadCamParams(CALIB.replace(" 100 0 0 ", " -100 0 0 ")));
		assertEquals(0, device.mappingDepth2Color(direct(le16(0, 10000, 5000, 0)), 4, 1, colour, 4, 1, false));
		assertArrayEquals(new int[] {5000, 0, 0, 0}, samples(colour));
	}

	@Test
	public void enableD2CRegistersDepthToColour() {
		assertEquals(0, device.shift9_2ToDepth(le16(0, 1, 0, 0), dst, 4, 1));
		assertArrayEquals(new int[] {0, 10000, 0, 0}, samples(dst));
		device.enableD2C(true);
		assertEquals(0, device.shift9_2ToDepth(le16(0, 1, 0, 0), dst, 4, 1));
		assertArrayEquals(new int[] {0, 0, 10000, 0}, samples(dst));
	}

	@Test
	public void filterSpecklesClearsBlobsUpToMaxSize() {
		ByteBuffer depth = direct(le16(
				100, 108, 120, 500,
				100, 0, 0, 500,
				0, 0, 0, 0));
		assertEquals(0, SelvalixDevice.filterSpeckles(depth, 4, 3, 0, 2, 10));
		assertArrayEquals(new int[] {100, 108, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0}, samples(depth));
	}

	@Test
	public void failuresWriteNothing() {
		byte[] shifts = le16(4, 4, 4, 4);
		assertEquals(-1, device.shift9_2ToDepth(ByteBuffer.wrap(shifts), dst, 4, 1));
		assertEquals(-1, device.shift9_2ToDepth(shifts, ByteBuffer.allocateDirect(6), 4, 1));
		assertEquals(-1, device.unPackRaw12(new byte[5], dst, 2, 2));
		device.release();
		assertEquals(-1, device.shift9_2ToDepth(shifts, dst, 4, 1));
		assertArrayEquals(new int[4], samples(dst));
	}
}
