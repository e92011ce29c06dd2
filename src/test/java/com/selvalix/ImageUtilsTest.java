/*
 * Checks ImageUtils output byte by byte on tiny hand-built frames: NV21 and IR conversion into
 * RGB888, RGBA and packed ints, depth colouring for every Rgb_Type, and PNM, PNG, JPEG and PLY
 * files. Each file test writes into a JUnit temporary folder and reads the bytes back. Expected
 * values are worked out from the NV21 and DEPTH formulas in the comments.
 */
package com.selvalix;

import static com.selvalix.Frames.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/* 2×2 Y 100 150 / 50 200, V − 128 = 50, U − 128 = −30: R = Y + 70.1, G = Y − 25.38, B = Y − 53.16 */
	static final byte[] NV21 = {100, (byte) 150, 50, (byte) 200, (byte) 178, 98};

	/* nonzero depths 125 250 250 625: H = 0, 1/4, 3/4; min 125, max 625 */
	static final byte[] DEPTH = le16(0, 125, 250, 250, 625);

	@Test
	public void nv21InEachLayoutAndMirrored() {
		ByteBuffer rgb = ByteBuffer.allocateDirect(12), rgba = ByteBuffer.allocateDirect(16);
		// Results are rounded and clamped to 0..255. Y = 100 gives 170.1, 74.62 and 46.84, which
		// become 170, 75 and 47; Y = 50 gives B −3.16, which becomes 0; Y = 200 gives R 270.1,
		// which becomes 255.
		assertEquals(0, ImageUtils.nv21_2_RGB888(NV21, rgb, 2, 2, false));
		assertArrayEquals(new int[] {170, 75, 47, 220, 125, 97, 120, 25, 0, 255, 175, 147}, bytes(rgb));
		assertEquals(0, ImageUtils.nv21_2_RGBA(direct(NV21), rgba, 2, 2, true));
		// Mirroring swaps the pixels within each row, so 150 comes before 100 and 200 before 50,
		// and alpha is 255.
		assertArrayEquals(new int[] {220, 125, 97, 255, 170, 75, 47, 255, 255, 175, 147, 255, 120, 25, 0, 255}, bytes(rgba));
		int[] ints = new int[4];
		assertEquals(0, ImageUtils.nv21_2_RGBA(NV21, ints, 2, 2, false));
		// In the RGBA int layout R sits in the low byte: 0xAA = 170, 0x4B = 75, 0x2F = 47, and
		// alpha is on top.
		assertEquals(0xFF2F4BAA, ints[0]);
		assertEquals(0, ImageUtils.nv21_2_BGRA(NV21, ints, 2, 2, true));
		// BGRA ints put B in the low byte and R in bits 16–23, so mirrored Y = 150 gives 0xDC =
		// 220, 0x7D = 125 and 0x61 = 97.
		assertArrayEquals(new int[] {0xFFDC7D61, 0xFFAA4B2F, 0xFFFFAF93, 0xFF781900}, ints);
	}

	@Test
	public void irToGrey() {
		ByteBuffer rgb = ByteBuffer.allocateDirect(6);
		assertEquals(0, ImageUtils.ir_2_RGB888(le16(8, 4000), rgb, 2, 1));
		// IR is divided by 4 and capped at 255: 8 gives 2, and 4000 gives 1000, which is capped to
		// 255.
		assertArrayEquals(new int[] {2, 2, 2, 255, 255, 255}, bytes(rgb));
		int[] bgra = new int[1];
		assertEquals(0, ImageUtils.ir_2_BGRA(direct(le16(400)), bgra, 1, 1));
		// 400 / 4 = 100 = 0x64 in each colour channel.
		assertEquals(0xFF646464, bgra[0]);
	}

	@Test
	public void depthColouringOfEachType() {
		// Rows are indexed by Rgb_Type ordinal, so reordering the enum breaks this table. In the
		// first row, grey is 255·(1 − H): 125 gives 255, 250 gives 191 and 625 gives 63. Depth 0
		// stays black in every row.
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
		byte[] depth = le16(0, 125, 625);
		ByteBuffer rgba = ByteBuffer.allocateDirect(12);
		assertEquals(0, ImageUtils.depth_2_RGBA(direct(depth), rgba, 3, 1, Rgb_Type.RAINBOW));
		assertArrayEquals(new int[] {0, 0, 0, 255, 255, 0, 0, 255, 0, 0, 255, 255}, bytes(rgba));
		int[] bgra = new int[3];
		assertEquals(0, ImageUtils.depth_2_BGRA(depth, bgra, 3, 1, Rgb_Type.RAINBOW));
		assertArrayEquals(new int[] {0xFF000000, 0xFFFF0000, 0xFF0000FF}, bgra);
	}

	@Test
	public void destinationTooSmallFails() {
		int[] ints = new int[3];
		assertEquals(-1, ImageUtils.nv21_2_RGBA(NV21, ints, 2, 2, false));
		// A failed conversion returns −1 before writing anything, so the destination keeps its
		// zeros.
		assertArrayEquals(new int[3], ints);
		// Five RGB pixels need 15 bytes, and this buffer has 14.
		assertEquals(-1, ImageUtils.depth_2_RGB888(DEPTH, ByteBuffer.allocateDirect(14), 5, 1, Rgb_Type.RAINBOW));
	}

	String path(String name) {
		return folder.getRoot() + "/" + name;
	}

	void assertPnm(String header, int... data) throws Exception {
		// new String from code points followed by ISO-8859-1 maps each value 0..255 to exactly one
		// byte.
		assertArrayEquals((header + new String(data, 0, data.length)).getBytes("ISO-8859-1"), Files.readAllBytes(new File(path("f")).toPath()));
	}

	@Test
	public void pnm() throws Exception {
		ImageUtils.saveRGB888ToPnm(direct(new byte[] {1, 2, 3, 4, 5, 6}), path("f"), 2, 1);
		assertPnm("P6\n2 1\n255\n", 1, 2, 3, 4, 5, 6);
		ImageUtils.saveRGBAToPnm(direct(new byte[] {6, 5, 4, 9}), path("f"), 1, 1);
		// The alpha byte 9 is dropped from the output.
		assertPnm("P6\n1 1\n255\n", 6, 5, 4);
		ImageUtils.saveRaw10_2_8Pnm(direct(new byte[] {1, -128, -1, 0, -28}), path("f"), 4, 1);
		// Of each 5-byte group of four pixels, only the first four bytes, the high bits, are
		// written; 0xE4 is dropped.
		assertPnm("P5\n4 1\n255\n", 1, 0x80, 0xFF, 0);
		ImageUtils.saveRaw12_2_8Pnm(direct(new byte[] {0x12, -85, 0x5C}), path("f"), 2, 1);
		// Only the two high bytes are kept, and 0x5C is dropped.
		assertPnm("P5\n2 1\n255\n", 0x12, 0xAB);
		ImageUtils.saveIR_2_8Pnm(le16(8, 4000), path("f"), 2, 1);
		// The same divide-by-4-and-cap rule as ir_2_RGB888 applies.
		assertPnm("P5\n2 1\n255\n", 2, 255);
		ImageUtils.saveShort_2_16Pnm(direct(le16(0x1234, 65535)), path("f"), 2, 1);
		// A 16-bit PGM stores samples big-endian, so 0x1234 becomes 0x12 then 0x34.
		assertPnm("P5\n2 1\n65535\n", 0x12, 0x34, 0xFF, 0xFF);
	}

	@Test
	public void pngAndJpeg() throws Exception {
		ImageUtils.save16bit_2_png(le16(1000, 65535), path("d.png"), 2, 1);
		assertArrayEquals(new int[] {1000, 65535}, ImageIO.read(new File(path("d.png"))).getRaster().getPixels(0, 0, 2, 1, (int[]) null));
		byte[] rgb = new byte[8 * 8 * 3];
		for (int i = 0; i < rgb.length; i++) {
			// Every pixel is RGB (200, 100, 50).
			rgb[i] = (byte) (200 >> i % 3);
		}
		ImageUtils.saveRGB888_2_jpg(direct(rgb), path("c.jpg"), 8, 8);
		BufferedImage jpeg = ImageIO.read(new File(path("c.jpg")));
		int[] c = jpeg.getRaster().getPixel(3, 3, (int[]) null);
		assertEquals(8, jpeg.getWidth());
		for (int i = 0; i < 3; i++) {
			// A tolerance of 3 allows for lossy JPEG rounding.
			assertEquals(200 >> i, c[i], 3);
		}
	}

	@Test
	public void plyOfWorldPoints() throws Exception {
		SelvalixDevice device = new SelvalixDevice();
		device.init(SelvalixDeviceTest.CALIB);
		assertEquals(0, device.depth_fomat_ply(path("p.ply"), direct(le16(0, 500, 0, 100)), 2, 2));
		// Zero depths are skipped, so two vertices are written. Pixel (1, 0) at 500 gives x = (1 −
		// 2)·500/100 = −5, y = −(0 − 1)·5 = 5, z = 500.
		assertEquals(Arrays.asList("ply", "format ascii 1.0", "element vertex 2", "property float x", "property float y",
				"property float z", "end_header", "-5 5 500", "-1 0 100"), Files.readAllLines(new File(path("p.ply")).toPath()));

		// A path in a missing folder makes the write fail with −1.
		assertEquals(-1, device.depth_fomat_ply(path("none/p.ply"), direct(le16(500)), 1, 1));
		device.release();
		ImageUtils.depth_fomat_ply(direct(le16(500)), path("q.ply"), 1, 1);
		// After release the static variant creates no file.
		assertFalse(new File(path("q.ply")).exists());
	}
}
