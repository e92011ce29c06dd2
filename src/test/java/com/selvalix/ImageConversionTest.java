package com.selvalix;

import static com.selvalix.Frames.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ImageConversionTest {

	/* 2×2 Y 100 150 / 50 200, V − 128 = 50, U − 128 = −30: R = Y + 70.1, G = Y − 25.38, B = Y − 53.16 */
	static final byte[] NV21 = {100, (byte) 150, 50, (byte) 200, (byte) 178, 98};
	static final int[] NV21_RGB = {170, 75, 47, 220, 125, 97, 120, 25, 0, 255, 175, 147};

	/* nonzero depths 125 250 250 625: H = 0, 1/4, 3/4; min 125, max 625 */
	static final byte[] DEPTH = le16(0, 125, 250, 250, 625);

	@Test
	public void nv21ToRGB888() {
		ByteBuffer dst = ByteBuffer.allocateDirect(12);
		assertEquals(0, ImageUtils.nv21_2_RGB888(NV21, dst, 2, 2, false));
		assertArrayEquals(NV21_RGB, bytes(dst));
		dst.clear();
		assertEquals(0, ImageUtils.nv21_2_RGB888(direct(NV21), dst, 2, 2, false));
		assertArrayEquals(NV21_RGB, bytes(dst));
	}

	@Test
	public void nv21ToRGBAAndBGRALayoutsAndMirror() {
		ByteBuffer rgba = ByteBuffer.allocateDirect(16);
		assertEquals(0, ImageUtils.nv21_2_RGBA(direct(NV21), rgba, 2, 2, true));
		assertArrayEquals(new int[] {220, 125, 97, 255, 170, 75, 47, 255, 255, 175, 147, 255, 120, 25, 0, 255}, bytes(rgba));
		rgba.clear();
		assertEquals(0, ImageUtils.nv21_2_RGBA(NV21, rgba, 2, 2, false));
		assertEquals(170, rgba.get(0) & 0xFF);
		int[] ints = new int[4];
		assertEquals(0, ImageUtils.nv21_2_RGBA(NV21, ints, 2, 2, false));
		assertEquals(0xFF2F4BAA, ints[0]);
		assertEquals(0, ImageUtils.nv21_2_BGRA(NV21, ints, 2, 2, true));
		assertArrayEquals(new int[] {0xFFDC7D61, 0xFFAA4B2F, 0xFFFFAF93, 0xFF781900}, ints);
	}

	@Test
	public void irToGrey() {
		byte[] ir = le16(8, 400, 1020, 4000);
		ByteBuffer rgb = ByteBuffer.allocateDirect(12);
		assertEquals(0, ImageUtils.ir_2_RGB888(ir, rgb, 4, 1));
		assertArrayEquals(new int[] {2, 2, 2, 100, 100, 100, 255, 255, 255, 255, 255, 255}, bytes(rgb));
		rgb.clear();
		assertEquals(0, ImageUtils.ir_2_RGB888(direct(ir), rgb, 2, 2));
		assertEquals(100, rgb.get(3));
		int[] bgra = new int[4];
		assertEquals(0, ImageUtils.ir_2_BGRA(ir, bgra, 4, 1));
		assertArrayEquals(new int[] {0xFF020202, 0xFF646464, -1, -1}, bgra);
		assertEquals(0, ImageUtils.ir_2_BGRA(direct(le16(400)), bgra, 1, 1));
		assertEquals(0xFF646464, bgra[0]);
	}

	@Test
	public void depthColouringOfEachType() {
		int[][] expected = {
				{0, 0, 0, 255, 255, 255, 191, 191, 191, 191, 191, 191, 63, 63, 63},
				{0, 0, 0, 0, 255, 237, 191, 0, 27, 191, 0, 27, 0, 63, 41},
				{0, 0, 0, 0, 255, 237, 255, 0, 36, 255, 0, 36, 0, 255, 165},
				{0, 0, 0, 255, 0, 0, 255, 255, 0, 255, 255, 0, 0, 0, 255},
				{0, 0, 0, 255, 191, 0, 128, 255, 0, 128, 255, 0, 0, 64, 255},
				{0, 0, 0, 255, 0, 0, 128, 255, 0, 128, 255, 0, 127, 0, 255}};
		ByteBuffer rgb = ByteBuffer.allocateDirect(15);
		for (Rgb_Type type : Rgb_Type.values()) {
			assertEquals(0, ImageUtils.depth_2_RGB888(DEPTH, rgb, 5, 1, type));
			assertArrayEquals(type.name(), expected[type.ordinal()], bytes(rgb));
		}
	}

	@Test
	public void depthColouringLayouts() {
		ByteBuffer depth = direct(DEPTH), rgb = ByteBuffer.allocateDirect(15), rgba = ByteBuffer.allocateDirect(20);
		assertEquals(0, ImageUtils.depth_2_RGB888(depth, rgb, 5, 1, Rgb_Type.RAINBOW));
		assertEquals(255, rgb.get(3) & 0xFF);
		assertEquals(0, ImageUtils.depth_2_RGBA(depth, rgba, 5, 1, Rgb_Type.RAINBOW));
		assertArrayEquals(new int[] {0, 0, 0, 255, 255, 0, 0, 255, 255, 255, 0, 255, 255, 255, 0, 255, 0, 0, 255, 255}, bytes(rgba));
		int[] bgra = new int[5];
		assertEquals(0, ImageUtils.depth_2_BGRA(depth, bgra, 5, 1, Rgb_Type.RAINBOW));
		assertArrayEquals(new int[] {0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFFFFFF00, 0xFF0000FF}, bgra);
		assertEquals(0, ImageUtils.depth_2_BGRA(DEPTH, bgra, 5, 1, Rgb_Type.CYCLIC_RAINBOW));
		assertEquals(0xFFFFBF00, bgra[1]);
	}

	@Test
	public void destinationTooSmallFails() {
		int[] ints = new int[3];
		assertEquals(-1, ImageUtils.nv21_2_RGBA(NV21, ints, 2, 2, false));
		assertArrayEquals(new int[3], ints);
		assertEquals(-1, ImageUtils.depth_2_RGB888(DEPTH, ByteBuffer.allocateDirect(14), 5, 1, Rgb_Type.RAINBOW));
		assertEquals(-1, ImageUtils.ir_2_RGB888(le16(8, 400), ByteBuffer.allocateDirect(5), 2, 1));
	}
}
