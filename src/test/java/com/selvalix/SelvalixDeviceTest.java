/*
 * Exercises SelvalixDevice on the small calibrations below: world and colour coordinate mapping
 * with and without distortion, raw unpacking, shift-to-depth, depth-to-colour registration,
 * speckle filtering and failure returns. A new device is initialised with CALIB before each test,
 * and tests that need round numbers switch to RAW_CALIB through loadCamParams.
 */
package com.selvalix;

import static com.selvalix.Frames.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;

public class SelvalixDeviceTest {

	/* R a quarter turn about z, T (10, 20, 0), k1 = 1 */
	static final String CALIB = "100 100 2 1 200 200 10 20 0 -1 0 1 0 0 0 0 1 10 20 0 1 0 0 0 0 25";

	/* depth = 4·100·25 / shift; colour x = u + 10000 / s, y = v */
	static final String RAW_CALIB = "100,100,2,1\n100,100,2,1\n1 0 0 0 1 0 0 0 1 100 0 0 0 0 0 0 0 25";

	final SelvalixDevice device = new SelvalixDevice();
	final ByteBuffer dst = ByteBuffer.allocateDirect(8);

	@Before
	public void init() {
		assertEquals(0, device.init(CALIB));
	}

	static void assertPoint(float x, float y, float z, Point3D<Float> p) {
		assertArrayEquals(new float[] {x, y, z}, new float[] {p.X, p.Y, p.Z}, 1e-4f);
	}

	static void assertPixel(int x, int y, Point2D<Integer> p) {
		assertArrayEquals(new int[] {x, y}, new int[] {p.X, p.Y});
	}

	@Test
	public void depthAndWorldPoints() {
		assertPoint(50, -25, 500, device.convertDepthToWorld(12, 6, (short) 500));
		// (12.5 − 2)·500/100 = 52.5; world y is negated, since (6 − 1)·5 gives −25.
		assertPoint(52.5f, -25, 500, device.convertDepthToWorld(12.5f, 6f, 500f));
		assertPoint(12, 6, 500, device.convertWorldToDepthFloat(50, -25, 500));
	}

	@Test
	public void refreshWorldConversionCache() {
		// After this the centre is (0, 0) and the focal length is 50. The call with focal 0 then
		// fails and leaves that in place, so (10, 4) at 100 gives 10·100/50 = 20 and −4·100/50 =
		// −8.
		assertEquals(0, device.refreshWorldConversionCache(0, 0, 50));
		assertEquals(-1, device.refreshWorldConversionCache(5, 5, 0));
		assertPoint(20, -8, 100, device.convertDepthToWorld(10, 4, (short) 100));
	}

	@Test
	public void depthAndColourPixels() {
		// Trace: x = (42 − 2)·1000/100 = 400, y = 0; the quarter turn gives (0, 400), and T moves
		// it to (10, 420). Then u = 200·10/1000 + 10 = 12 and v = 200·420/1000 + 20 = 104.
		assertPixel(12, 104, device.convertD2CCoordinateByIntrinsic(42, 1, (short) 1000));
		// Distortion with k1 = 1 scales the normalised point by 1 + r² = 1.1765, so v = 84·1.1765
		// + 20 ≈ 118.8, which rounds to 119.
		assertPixel(12, 119, device.convertDepthToColor(42, 1, (short) 1000));
		assertPixel(42, 1, device.convertC2DCoordinateByIntrinsic(12, 104, (short) 1000));
	}

	@Test
	public void failures() {
		assertEquals(-1, device.loadCamParams("100 100 2 1"));
		assertEquals(-1, device.init(CALIB.replace("25", "x25")));
		// The failed init leaves the earlier parameters in use.
		assertPixel(12, 104, device.convertD2CCoordinateByIntrinsic(42, 1, (short) 1000));
		assertNull(device.convertDepthToWorld(12, 6, (short) 0));
		assertNull(device.convertC2DCoordinateByIntrinsic(12, 104, (short) 0));
		byte[] shifts = le16(4, 4, 4, 4);
		// A heap source buffer is rejected.
		assertEquals(-1, device.shift9_2ToDepth(ByteBuffer.wrap(shifts), dst, 4, 1));
		// Four samples need 8 bytes, and this buffer has 6.
		assertEquals(-1, device.shift9_2ToDepth(shifts, ByteBuffer.allocateDirect(6), 4, 1));
		device.release();
		assertNull(device.convertDepthToWorld(12, 6, (short) 500));
		assertNull(device.convertDepthToColor(42, 1, (short) 1000));
		assertEquals(-1, device.shift9_2ToDepth(shifts, dst, 4, 1));
		// After release the calls write nothing.
		assertArrayEquals(new int[4], samples(dst));
	}

	@Test
	public void unpack() {
		assertEquals(0, device.unPackRaw10(direct(new byte[] {1, -128, -1, 0, -28}), dst, 4, 1));
		// The fifth byte 0xE4 supplies two low bits per pixel in order 00, 01, 10, 11: 1·4 + 0 =
		// 4, 128·4 + 1 = 513, 255·4 + 2 = 1022, 0 + 3 = 3.
		assertArrayEquals(new int[] {4, 513, 1022, 3}, samples(dst));
		assertEquals(0, device.unPackRaw12(new byte[] {0x12, -85, 0x5C, 0, 1, 0x4A}, dst, 2, 2));
		// The third byte of each group holds a low nibble per pixel: 0x12·16 + 0xC = 300 and
		// 0xAB·16 + 5 = 2741.
		assertArrayEquals(new int[] {300, 2741, 10, 20}, samples(dst));
	}

	@Test
	public void toDepth() {
		device.loadCamParams(RAW_CALIB);
		assertEquals(0, device.shift9_2ToDepth(direct(le16(0, 4, 3, 40000)), dst, 4, 1));
		// A shift of 3 gives 3333 after truncation, and 0 and 40000 both give 0.
		assertArrayEquals(new int[] {0, 2500, 3333, 0}, samples(dst));
		assertEquals(0, device.raw10Data2Depth(direct(new byte[] {1, 0, 2, 0, 0}), dst, 4, 1));
		// The unpacked shifts 4 and 8 give 10000/4 = 2500 and 10000/8 = 1250.
		assertArrayEquals(new int[] {2500, 0, 1250, 0}, samples(dst));
		assertEquals(0, device.raw12Data2Depth(new byte[] {0, 1, 0x4A, 0, 0, 1}, dst, 2, 2));
		assertArrayEquals(new int[] {1000, 500, 10000, 0}, samples(dst));
	}

	@Test
	public void mappingDepth2ColorKeepsTheNearest() {
		device.loadCamParams(RAW_CALIB);
		ByteBuffer colour = direct(le16(7, 7, 7, 7));
		// Both depths land on colour x = 2, since 0 + 10000/5000 = 1 + 10000/10000. The nearer
		// 5000 wins, and every other pixel is cleared from 7 to 0.
		assertEquals(0, device.mappingDepth2Color(direct(le16(5000, 10000, 0, 0)), 4, 1, colour, 4, 1, false));
		assertArrayEquals(new int[] {0, 0, 5000, 0}, samples(colour));
		device.loadCamParams(RAW_CALIB.replace(" 100 0 0 ", " -100 0 0 "));
		// With T negated, the writes come in the opposite order, and the nearer depth still wins.
		assertEquals(0, device.mappingDepth2Color(direct(le16(0, 10000, 5000, 0)), 4, 1, colour, 4, 1, false));
		assertArrayEquals(new int[] {5000, 0, 0, 0}, samples(colour));
	}

	@Test
	public void enableD2CRegistersDepthToColour() {
		device.loadCamParams(RAW_CALIB);
		device.enableD2C(true);
		assertEquals(0, device.shift9_2ToDepth(le16(0, 1, 0, 0), dst, 4, 1));
		// Shift 1 gives depth 10000, which is registered from x = 1 to 1 + 1 = 2.
		assertArrayEquals(new int[] {0, 0, 10000, 0}, samples(dst));
	}

	@Test
	public void filterSpecklesClearsBlobsUpToMaxSize() {
		ByteBuffer depth = direct(le16(100, 108, 120, 500, 100, 0, 0, 500));
		// Neighbours differing by 8 join and by 12 do not. The blob 100, 108, 100 of size 3 stays,
		// while the lone 120 and the 500 pair of size 2 are set to 0.
		assertEquals(0, SelvalixDevice.filterSpeckles(depth, 4, 2, 0, 2, 10));
		assertArrayEquals(new int[] {100, 108, 0, 0, 100, 0, 0, 0}, samples(depth));
	}
}
