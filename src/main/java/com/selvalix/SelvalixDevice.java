/*
 * Exposes native calibration, raw unpacking, depth conversion and coordinate mapping as methods
 * that forward straight to NativeMethods. The class holds no fields, so separate instances behave
 * identically. The coordinate methods allocate OutArg boxes, let the native call fill them, turn a
 * negative status into null, and otherwise pack the boxed values into a Point3D or Point2D. The
 * other methods pass the native status through unchanged, except enableD2C and release, which
 * return nothing.
 */
package com.selvalix;

import java.nio.ByteBuffer;

public class SelvalixDevice {

	public int init(String calibInfo) {
		return NativeMethods.init(calibInfo);
	}
	
	public int loadCamParams(String calibInfo) {
		return NativeMethods.loadCamParams(calibInfo);
	}
	
	public int refreshWorldConversionCache(int Cx, int Cy, int fXycoordBalance) {
		return NativeMethods.refreshWorldConversionCache(Cx, Cy, fXycoordBalance);
	}
	
	/**
	 * Static, unlike the other members here, so it can be called without creating a
	 * SelvalixDevice.
	 */
	public static int filterSpeckles(ByteBuffer buf, int width, int height, int newVal, int maxSpeckleSize, int maxDiff) {
		return NativeMethods.filterSpeckles(buf, width, height, newVal, maxSpeckleSize, maxDiff);
	}
	
	public int unPackRaw10(ByteBuffer src, ByteBuffer dst, int w, int h) {
		return NativeMethods.UnPackRaw10(src, dst, w, h);
	}
	
	public int unPackRaw12(ByteBuffer src, ByteBuffer dst, int w, int h) {
		return NativeMethods.UnPackRaw12(src, dst, w, h);
	}
	
	public int unPackRaw12(byte[] src, ByteBuffer dst, int w, int h) {
		return NativeMethods.UnPackRaw12(src, dst, w, h);
	}
	
	public int raw10Data2Depth(ByteBuffer src, ByteBuffer dst, int w, int h) {
		return NativeMethods.raw10_2_Depth(src, dst, w, h);
	}
	
	public int raw12Data2Depth(ByteBuffer src, ByteBuffer dst, int w, int h) {
		return NativeMethods.raw12_2_Depth(src, dst, w, h);
	}
	
	public int raw12Data2Depth(byte[] src, ByteBuffer dst, int w, int h) {
		return NativeMethods.raw12_2_Depth(src, dst, w, h);
	}
	
	public int shift9_2ToDepth(ByteBuffer src, ByteBuffer dst, int w, int h) {
		return NativeMethods.shift9_2ToDepth(src, dst, w, h);
	}
	
	public int shift9_2ToDepth(byte[] src, ByteBuffer dst, int w, int h) {
		return NativeMethods.shift9_2ToDepth(src, dst, w, h);
	}
	
	public int mappingDepth2Color(ByteBuffer src, int srcW, int srcH, ByteBuffer dst, int dstW, int dstH, boolean useDistortC) {
		return NativeMethods.mappingDepth2Color(src, srcW, srcH, dst, dstW, dstH, useDistortC);
	}
	
	/**
	 * Takes the file name first but passes it second, matching the native parameter order.
	 */
	public int depth_fomat_ply(String fileName, ByteBuffer buf, int w, int h) {
		return NativeMethods.depth_fomat_ply(buf, fileName, w, h);
	}
	
	/**
	 * Each OutArg starts with a null mValue and is read only after the native call reports a
	 * non-negative status.
	 */
	public Point3D<Float> convertWorldToDepthFloat(float worldX, float worldY, float worldZ) {
		OutArg<Float> x = new OutArg<>();
		OutArg<Float> y = new OutArg<>();
		OutArg<Float> z = new OutArg<>();
		int ret = NativeMethods.CoordinateConverterWorldToDepth(worldX, worldY, worldZ, x, y, z);
		// A negative status yields null instead of a point, so callers must check for null. Zero
		// and positive statuses both count as success.
		if (ret < 0) {
			return null;
		}
		return new Point3D<Float>(x.mValue, y.mValue, z.mValue);
	}
	
	/**
	 * depthX, depthY and depthS widen to float and reach the same native converter as the float
	 * overload; for example, (320, 240, 1500) arrives as (320.0f, 240.0f, 1500.0f).
	 */
	public Point3D<Float> convertDepthToWorld(int depthX, int depthY, short depthS) {
		OutArg<Float> z = new OutArg<>();
		OutArg<Float> x = new OutArg<>();
		OutArg<Float> y = new OutArg<>();
		int ret = NativeMethods.CoordinateConverterDepthToWorld(depthX, depthY, depthS, x, y, z);
		if (ret < 0) {
			return null;
		}
		return new Point3D<Float>(x.mValue, y.mValue, z.mValue);
	}
	
	public Point3D<Float> convertDepthToWorld(float depthX, float depthY, float depthZ) {
		OutArg<Float> x = new OutArg<>();
		OutArg<Float> y = new OutArg<>();
		OutArg<Float> z = new OutArg<>();
		int ret = NativeMethods.CoordinateConverterDepthToWorld(depthX, depthY, depthZ, x, y, z);
		if (ret < 0) {
			return null;
		}
		return new Point3D<Float>(x.mValue, y.mValue, z.mValue);
	}
	
	/**
	 * Follows the same pattern with two Integer boxes. The Point2D holds whatever Integer objects
	 * the native code left in mValue.
	 */
	public Point2D<Integer> convertDepthToColor(int depthX, int depthY, short depthS) {
		OutArg<Integer> x = new OutArg<>();
		OutArg<Integer> y = new OutArg<>();
		int ret = NativeMethods.CoordinateConverterDepthToColor(depthX, depthY, depthS, x, y);
		if (ret < 0) {
			return null;
		}
		return new Point2D<Integer>(x.mValue, y.mValue);
	}
	
	/**
	 * Forwards to CoordinateConverterC2D, while the next method forwards to
	 * CoordinateConverterD2C. In both, only the native status decides between a Point2D and null.
	 */
	public Point2D<Integer> convertC2DCoordinateByIntrinsic(int cx, int cy, short depthS) {
		OutArg<Integer> x = new OutArg<>();
		OutArg<Integer> y = new OutArg<>();
		int ret = NativeMethods.CoordinateConverterC2D(cx, cy, depthS, x, y);
		if (ret < 0) {
			return null;
		}
		return new Point2D<Integer>(x.mValue, y.mValue);
	}
	
	public Point2D<Integer> convertD2CCoordinateByIntrinsic(int dx, int dy, short depthS) {
		OutArg<Integer> x = new OutArg<>();
		OutArg<Integer> y = new OutArg<>();
		int ret = NativeMethods.CoordinateConverterD2C(dx, dy, depthS, x, y);
		if (ret < 0) {
			return null;
		}
		return new Point2D<Integer>(x.mValue, y.mValue);
	}
	
	public void enableD2C(boolean bIsOpen) {
		NativeMethods.enableD2C(bIsOpen);
	}
	
	public void release() {
		NativeMethods.release();
	}

}
