package com.selvalix;

import java.nio.ByteBuffer;

/**
 * Stateless wrappers over NativeMethods. The first call runs NativeMethods' static initializer, so
 * a missing native library surfaces here as an UnsatisfiedLinkError, and later calls as
 * NoClassDefFoundError.
 */
public class ImageUtils {

	/*
	 *  nv21数据转RGBA字节buffer
	 *  @param src : 原nv21数据,字节数组
	 *  @param dst : 目的RGBA字节数组buffer
	 *  @param w : nv21图像宽
	 *  @param h : nv21图像高
	 *  @param isMirror : 是否左右镜像
	 *  @return 0：成功,< 0: 失败
	 */
	public static int nv21_2_RGBA(byte[] src, ByteBuffer dst, int w, int h, boolean isMirror) {
		return NativeMethods.nv21_2_RGBA(src, dst, w, h, isMirror);
	}
	
	/*
	 *  nv21数据转RGB888字节buffer
	 *  @param src : 原nv21数据,字节数组
	 *  @param dst : 目的RGB888字节数组buffer
	 *  @param w : nv21图像宽
	 *  @param h : nv21图像高
	 *  @param isMirror : 是否左右镜像
	 *  @return 0：成功,< 0: 失败
	 */
	public static int nv21_2_RGB888(byte[] src, ByteBuffer dst, int w, int h, boolean isMirror) {
		return NativeMethods.nv21_2_RGB888(src, dst, w, h, isMirror);
	}
	
	/*
	 *  nv21数据转RGB888字节buffer
	 *  @param src : 原nv21直接内存数据
	 *  @param dst : 目的RGB888字节数组buffer
	 *  @param w : nv21图像宽
	 *  @param h : nv21图像高
	 *  @param isMirror : 是否左右镜像
	 *  @return 0：成功,< 0: 失败
	 */
	public static int nv21_2_RGB888(ByteBuffer src, ByteBuffer dst, int w, int h, boolean isMirror) {
		return NativeMethods.nv21_2_RGB888(src, dst, w, h, isMirror);
	}
	
	/*
	 *  nv21数据转RGBA字节buffer
	 *  @param src : 原nv21直接内存数据
	 *  @param dst : 目的RGBA字节数组buffer
	 *  @param w : nv21图像宽
	 *  @param h : nv21图像高
	 *  @param isMirror : 是否左右镜像
	 *  @return 0：成功,< 0: 失败
	 */
	public static int nv21_2_RGBA(ByteBuffer src, ByteBuffer dst, int w, int h, boolean isMirror) {
		return NativeMethods.nv21_2_RGBA(src, dst, w, h, isMirror);
	}
	
	/*
	 *  nv21数据转RGBA,int数组
	 *  @param src : 原nv21数据,字节数组
	 *  @param dst : 目的RGBA数据,int数组
	 *  @param w : nv21图像宽
	 *  @param h : nv21图像高
	 *  @param isMirror : 是否左右镜像
	 *  @return 0：成功,< 0: 失败
	 */
	public static int nv21_2_RGBA(byte[] src, int[] dst, int w, int h, boolean isMirror) {
		return NativeMethods.nv21_2_RGBA(src, dst, w, h, isMirror);
	}
	
	/*
	 *  nv21数据转BGRA,int数组
	 *  @param src : 原nv21数据,字节数组
	 *  @param dst : 目的BGRA数据,int数组
	 *  @param w : nv21图像宽
	 *  @param h : nv21图像高
	 *  @param isMirror : 是否左右镜像
	 *  @return 0：成功,< 0: 失败
	 */
	public static int nv21_2_BGRA(byte[] src, int[] dst, int w, int h, boolean isMirror) {
		return NativeMethods.nv21_2_BGRA(src, dst, w, h, isMirror);
	}
	
	/*
	 *  保存16bit的raw数据到pnm图片中
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveShort_2_16Pnm(ByteBuffer buf, String fullPath, int w, int h) {
		// The native call returns an int status, but this void wrapper discards it. The same holds
		// for every save method and depth_fomat_ply in this class, so none of them reports whether
		// the file was written.
		NativeMethods.saveShort_2_16Pnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存16bit的raw数据到pnm图片中
	 *  @param buf : 数据buffer, 字节数组
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveShort_2_16Pnm(byte[] buf, String fullPath, int w, int h) {
		NativeMethods.saveShort_2_16Pnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存Raw10 sensor数据
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveRaw10_2_8Pnm(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.saveRaw10_2_8Pnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存RGB888数据
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveRGB888ToPnm(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.saveRGB888ToPnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存RGBA数据
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveRGBAToPnm(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.saveRGBAToPnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存Raw12 sensor数据
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveRaw12_2_8Pnm(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.saveRaw12_2_8Pnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存IR数据
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveIR_2_8Pnm(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.saveIR_2_8Pnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存IR数据
	 *  @param buf : 数据buffer,字节数组
	 *  @param fullPath: pnm图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveIR_2_8Pnm(byte[] buf, String fullPath, int w, int h) {
		NativeMethods.saveIR_2_8Pnm(buf, fullPath, w, h);
	}
	
	/*
	 *  保存深度数据成ply格式
	 *  @param buf : 数据buffer,直接内存
	 *  @param fileName: ply文件保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void depth_fomat_ply(ByteBuffer buf, String fileName, int w, int h) {
		// Takes the buffer first and the path second. SelvalixDevice.depth_fomat_ply takes them
		// the other way round and returns the native status.
		NativeMethods.depth_fomat_ply(buf, fileName, w, h);
	}
	
	/*
	 *  16bit数据转png
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: png图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void save16bit_2_png(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.save16bit_2_png(buf, fullPath, w, h);
	}
	
	/**
	 * Same as the ByteBuffer overload above, but the 16-bit data comes from a Java byte array. The
	 * status is discarded here too.
	 */
	public static void save16bit_2_png(byte[] buf, String fullPath, int w, int h) {
		NativeMethods.save16bit_2_png(buf, fullPath, w, h);
	}
	
	/*
	 *  rgb888转jpg
	 *  @param buf : 数据buffer,直接内存
	 *  @param fullPath: jpg图片保存路径
	 *  @param w : 图像宽
	 *  @param h : 图像高
	 */
	public static void saveRGB888_2_jpg(ByteBuffer buf, String fullPath, int w, int h) {
		NativeMethods.saveRGB888_2_jpg(buf, fullPath, w, h);
	}
	
	/*
	 *  ir数据转RGB888字节buffer
	 *  @param src : 原ir数据
	 *  @param dst : 目的RGB888字节数组buffer
	 *  @param w : ir图像宽
	 *  @param h : ir图像高
	 *  @return 0：成功,< 0: 失败
	 */
	public static int ir_2_RGB888(ByteBuffer src, ByteBuffer dst, int w, int h) {
		return NativeMethods.ir_2_RGB888(src, dst, w, h);
	}
	
	/**
	 * Byte-array source variant of the method above, with the same return convention: 0 on
	 * success, negative on failure.
	 */
	public static int ir_2_RGB888(byte[] src, ByteBuffer dst, int w, int h) {
		return NativeMethods.ir_2_RGB888(src, dst, w, h);
	}
	
	/*
	 *  ir数据转BGRA
	 *  @param src : 原ir数据
	 *  @param dst : 目的BGRA数据,在java用int数组表示
	 *  @param w : ir图像宽
	 *  @param h : ir图像高
	 *  @return 0：成功,< 0: 失败
	 */
	public static int ir_2_BGRA(ByteBuffer src, int[] dst, int w, int h) {
		return NativeMethods.ir_2_BGRA(src, dst, w, h);
	}
	
	/**
	 * Byte-array source variant of the method above, with the same return convention.
	 */
	public static int ir_2_BGRA(byte[] src, int[] dst, int w, int h) {
		return NativeMethods.ir_2_BGRA(src, dst, w, h);
	}
	
	/*
	 *  depth数据转RGB888字节buffer
	 *  @param src : 原depth数据
	 *  @param dst : 目的RGB888字节数组buffer
	 *  @param w : depth图像宽
	 *  @param h : depth图像高
	 *  @param type : 着色方式
	 *  @return 0：成功,< 0: 失败
	 */
	public static int depth_2_RGB888(ByteBuffer src, ByteBuffer dst, int w, int h, Rgb_Type type) {
		// The colouring mode is sent as its numeric code, not its ordinal, so LINEAR_HISTOGRAM
		// arrives as 1. A null type throws NullPointerException here, before any native call.
		return NativeMethods.depth_2_RGB888(src, dst, w, h, type.toNative());
	}
	
	/**
	 * Byte-array source variant of the method above. The type is converted the same way.
	 */
	public static int depth_2_RGB888(byte[] src, ByteBuffer dst, int w, int h, Rgb_Type type) {
		return NativeMethods.depth_2_RGB888(src, dst, w, h, type.toNative());
	}
	
	/*
	 *  深度数据转RGBA字节buffer
	 *  @param src : 原depth数据
	 *  @param dst : 目的RGBA字节数组buffer
	 *  @param w : depth图像宽
	 *  @param h : depth图像高
	 *  @param type : 着色方式
	 *  @return 0：成功,< 0: 失败
	 */
	public static int depth_2_RGBA(ByteBuffer src, ByteBuffer dst, int w, int h, Rgb_Type type) {
		return NativeMethods.depth_2_RGBA(src, dst, w, h, type.toNative());
	}
	
	/*
	 *  深度数据转BGRA
	 *  @param src : 原depth数据
	 *  @param dst : 目的BGRA数据,int数组
	 *  @param w : depth图像宽
	 *  @param h : depth图像高
	 *  @param type : 着色方式
	 *  @return 0：成功,< 0: 失败
	 */
	public static int depth_2_BGRA(ByteBuffer src, int[] dst, int w, int h, Rgb_Type type) {
		return NativeMethods.depth_2_BGRA(src, dst, w, h, type.toNative());
	}
	
	/**
	 * Byte-array source variant of the method above. The type is converted the same way.
	 */
	public static int depth_2_BGRA(byte[] src, int[] dst, int w, int h, Rgb_Type type) {
		return NativeMethods.depth_2_BGRA(src, dst, w, h, type.toNative());
	}
}
