package com.selvalix;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SelvalixDeviceTest {

	/* depth 100 100 2 1, colour 200 200 10 20, R a quarter turn about z, T (10, 20, 0), k1 = 1, baseline 25 */
	static final String CALIB = "100 100 2 1 200 200 10 20 0 -1 0 1 0 0 0 0 1 10 20 0 1 0 0 0 0 25";

	final SelvalixDevice device = new SelvalixDevice();

	@Before
	public void init() {
		assertEquals(0, device.init(CALIB));
	}

	static void assertPoint(float x, float y, float z, Point3D<Float> p) {
		assertEquals(x, p.X, 1e-4f);
		assertEquals(y, p.Y, 1e-4f);
		assertEquals(z, p.Z, 1e-4f);
	}

	static void assertPixel(int x, int y, Point2D<Integer> p) {
		assertEquals(x, (int) p.X);
		assertEquals(y, (int) p.Y);
	}

	@Test
	public void depthAndWorldPoints() {
		assertPoint(50, -25, 500, device.convertDepthToWorld(12, 6, (short) 500));
		assertPoint(52.5f, -25, 500, device.convertDepthToWorld(12.5f, 6f, 500f));
		assertPoint(12, 6, 500, device.convertWorldToDepthFloat(50, -25, 500));
	}

	@Test
	public void refreshWorldConversionCacheSetsCentreAndFocalLength() {
		assertEquals(0, device.refreshWorldConversionCache(0, 0, 50));
		assertPoint(20, -8, 100, device.convertDepthToWorld(10, 4, (short) 100));
		assertEquals(-1, device.refreshWorldConversionCache(5, 5, 0));
		assertPoint(20, -8, 100, device.convertDepthToWorld(10, 4, (short) 100));
	}

	@Test
	public void depthAndColourPixels() {
		assertPixel(12, 104, device.convertD2CCoordinateByIntrinsic(42, 1, (short) 1000));
		assertPixel(12, 119, device.convertDepthToColor(42, 1, (short) 1000));
		assertPixel(42, 1, device.convertC2DCoordinateByIntrinsic(12, 104, (short) 1000));
	}

	@Test
	public void loadCamParamsKeepsTheWorldCache() {
		device.refreshWorldConversionCache(0, 0, 50);
		assertEquals(0, device.loadCamParams(CALIB.replace(" 10 20 0 1", ",30,20,0\n1")));
		assertPixel(16, 104, device.convertD2CCoordinateByIntrinsic(42, 1, (short) 1000));
		assertPoint(20, -8, 100, device.convertDepthToWorld(10, 4, (short) 100));
	}

	@Test
	public void failures() {
		assertEquals(-1, device.loadCamParams("100 100 2 1"));
		assertEquals(-1, device.init(CALIB.replace("25", "x25")));
		assertPixel(12, 104, device.convertD2CCoordinateByIntrinsic(42, 1, (short) 1000));

		assertNull(device.convertDepthToWorld(12, 6, (short) 0));
		assertNull(device.convertD2CCoordinateByIntrinsic(42, 1, (short) 0));
		assertNull(device.convertC2DCoordinateByIntrinsic(12, 104, (short) 0));

		device.release();
		assertNull(device.convertDepthToWorld(12, 6, (short) 500));
		assertNull(device.convertWorldToDepthFloat(50, -25, 500));
		assertNull(device.convertDepthToColor(42, 1, (short) 1000));
	}
}
