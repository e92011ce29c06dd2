/*
 * Declares the JNI entry points used by ImageUtils and SelvalixDevice. They are static and
 * package-private, so only classes in com.selvalix can call them. Every declaration except release
 * returns an int status. Many operations are overloaded and differ only in taking a ByteBuffer or
 * a byte[] source, or a ByteBuffer or an int[] destination.
 */
package com.selvalix;

import java.nio.ByteBuffer;

public class NativeMethods {

	static {
		// Runs once, when the class is first initialized, which is the first call to any of its
		// native methods. If the library cannot be found, an UnsatisfiedLinkError is thrown here,
		// and later uses of the class fail with NoClassDefFoundError. The name is mapped to the
		// platform file name, for example libNativeMethods.so on Linux.
		System.loadLibrary("NativeMethods");
	}
	
	static native int init(String calibInfo);
	
	static native int loadCamParams(String calibInfo);
	
	static native int refreshWorldConversionCache(int Cx, int Cy, int fXycoordBalance);
	
	static native int UnPackRaw10(ByteBuffer src, ByteBuffer dst, int w, int h);
	
	static native int UnPackRaw12(ByteBuffer src, ByteBuffer dst, int w, int h);
	
	static native int UnPackRaw12(byte[] src, ByteBuffer dst, int w, int h);
	
	static native int shift9_2ToDepth(ByteBuffer src, ByteBuffer dst, int w, int h);
	
	static native int shift9_2ToDepth(byte[] src, ByteBuffer dst, int w, int h);
	
	static native int raw10_2_Depth(ByteBuffer src, ByteBuffer dst, int w, int h);
		
	static native int raw12_2_Depth(ByteBuffer src, ByteBuffer dst, int w, int h);
	
	static native int raw12_2_Depth(byte[] src, ByteBuffer dst, int w, int h);
	
	static native int filterSpeckles(ByteBuffer buf, int width, int height, int newVal, int maxSpeckleSize, int maxDiff);
	
	static native int nv21_2_RGB888(ByteBuffer src, ByteBuffer dst, int w, int h, boolean isMirror);
	
	static native int nv21_2_RGB888(byte[] src, ByteBuffer dst, int w, int h, boolean isMirror);
	
	static native int nv21_2_RGBA(ByteBuffer src, ByteBuffer dst, int w, int h, boolean isMirror);
	
	static native int nv21_2_RGBA(byte[] src, ByteBuffer dst, int w, int h, boolean isMirror);
	
	static native int nv21_2_RGBA(byte[] src, int[] dst, int w, int h, boolean isMirror);
	
	static native int nv21_2_BGRA(byte[] src, int[] dst, int w, int h, boolean isMirror);
	
	static native int mappingDepth2Color(ByteBuffer src, int srcW, int srcH, ByteBuffer dst, int dstW, int dstH, boolean useDistortC);
	
	/**
	 * Results come back through the three OutArg boxes rather than the return value.
	 * SelvalixDevice reads each mValue only after a non-negative status.
	 */
	static native int CoordinateConverterWorldToDepth(float worldX, float worldY, float worldZ, OutArg<Float> x, OutArg<Float> y, OutArg<Float> z);
	
	/**
	 * SelvalixDevice also reaches this with int pixel coordinates and a short depth, which Java
	 * widens to float; for example, a depthS of 1000 arrives as 1000.0f.
	 */
	static native int CoordinateConverterDepthToWorld(float depthX, float depthY, float depthZ, OutArg<Float> worldX, OutArg<Float> worldY, OutArg<Float> worldZ);
	
	/**
	 * Has the same parameter list as CoordinateConverterD2C but is a separately named native
	 * function, so the library has to export both.
	 */
	static native int CoordinateConverterDepthToColor(int depthX, int depthY, short depthS, OutArg<Integer> x, OutArg<Integer> y);
	
	static native int CoordinateConverterD2C(int depthX, int depthY, short depthS, OutArg<Integer> x, OutArg<Integer> y);
	
	static native int CoordinateConverterC2D(int cx, int cy, short depthS, OutArg<Integer> x, OutArg<Integer> y);
	
	static native int saveRGB888ToPnm(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveRGBAToPnm(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveRaw12_2_8Pnm(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveRaw10_2_8Pnm(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveShort_2_16Pnm(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveShort_2_16Pnm(byte[] buf, String fullPath, int w, int h);
	
	static native int saveIR_2_8Pnm(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveIR_2_8Pnm(byte[] buf, String fullPath, int w, int h);
	
	static native int depth_fomat_ply(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int enableD2C(boolean bIsOpen);
	
	/**
	 * type carries Rgb_Type.toNative(), a code from 1 to 6, because this parameter is a plain int
	 * rather than the enum.
	 */
	static native int depth_2_RGB888(ByteBuffer src, ByteBuffer dst, int w, int h, int type);
	
	static native int depth_2_RGB888(byte[] src, ByteBuffer dst, int w, int h, int type);
	
	static native int depth_2_RGBA(ByteBuffer src, ByteBuffer dst, int w, int h, int type);
	
	static native int depth_2_BGRA(ByteBuffer src, int[] dst, int w, int h, int type);
	
	static native int depth_2_BGRA(byte[] src, int[] dst, int w, int h, int type);
	
	static native int ir_2_RGB888(ByteBuffer src, ByteBuffer dst, int w, int h);
	
	static native int ir_2_RGB888(byte[] src, ByteBuffer dst, int w, int h);
	
	static native int ir_2_BGRA(ByteBuffer src, int[] dst, int w, int h);
	
	static native int ir_2_BGRA(byte[] src, int[] dst, int w, int h);
	
	static native int save16bit_2_png(byte[] buf, String fullPath, int w, int h);
	
	static native int save16bit_2_png(ByteBuffer buf, String fullPath, int w, int h);
	
	static native int saveRGB888_2_jpg(ByteBuffer buf, String fullPath, int w, int h);
	
	static native void release();

}
