/* The JNI library NativeMethods behind com.selvalix.NativeMethods: every call returns 0, or -1 on failure. */
#include <jni.h>
#include <jpeglib.h>
#include <math.h>
#include <png.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The 26 calibration numbers, in the order of the calibration string */
enum { FXD, FYD, CXD, CYD, FXC, FYC, CXC, CYC, R, T = R + 9, K1 = T + 3, K2, P1, P2, K3, BASELINE, CAM_COUNT };
static double cam[CAM_COUNT];
static int haveCam, haveCache, d2cOn;
static double cacheCx, cacheCy, cacheF;

static jclass byteArrayClass, intArrayClass, floatClass, integerClass;
static jmethodID floatOf, integerOf;
static jfieldID mValue;

/* A frame argument: a direct ByteBuffer's memory, or a copy of a byte[] or int[] */
typedef struct { jobject o; unsigned char *p; jsize copied; int ints; } Buf;

/* w·h pixels, or -1 for a frame with no pixels */
static jlong pixels(jint w, jint h) {
	return w > 0 && h > 0 ? (jlong)w * h : -1;
}

/* Points b at o's data; 0 when o is null, not direct, or holds fewer than need bytes (4 an int[] element) */
static int acquire(JNIEnv *e, jobject o, jlong need, Buf *b) {
	b->o = o, b->p = NULL, b->copied = 0, b->ints = o && (*e)->IsInstanceOf(e, o, intArrayClass);
	if (!o || need <= 0) return 0;
	if (b->ints || (*e)->IsInstanceOf(e, o, byteArrayClass)) {
		if ((jlong)(*e)->GetArrayLength(e, o) * (b->ints ? 4 : 1) < need || !(b->p = malloc(need))) return 0;
		b->copied = b->ints ? need / 4 : need;
		if (b->ints) (*e)->GetIntArrayRegion(e, o, 0, b->copied, (jint *)b->p);
		else (*e)->GetByteArrayRegion(e, o, 0, b->copied, (jbyte *)b->p);
		return 1;
	}
	b->p = (*e)->GetDirectBufferAddress(e, o);
	return b->p && (*e)->GetDirectBufferCapacity(e, o) >= need;
}

/* Writes an int[] back when the call succeeded and frees the copies; the call's result */
static jint done(JNIEnv *e, int ok, Buf *a, Buf *b) {
	for (Buf *x = a; x; x = x == a ? b : NULL) {
		if (!x->copied) continue;
		if (ok && x->ints) (*e)->SetIntArrayRegion(e, x->o, 0, x->copied, (jint *)x->p);
		free(x->p);
	}
	return ok ? 0 : -1;
}

/* Sample i of a frame: bits 10 and 12 are packed MIPI RAW, 16 is 16-bit little-endian */
static int sample(const unsigned char *p, jlong i, int bits) {
	if (bits == 10) return p[i / 4 * 5 + i % 4] << 2 | (p[i / 4 * 5 + 4] >> 2 * (i % 4) & 3);
	if (bits == 12) return p[i / 2 * 3 + i % 2] << 4 | (p[i / 2 * 3 + 2] >> 4 * (i % 2) & 15);
	return p[2 * i] | p[2 * i + 1] << 8;
}

/* The bytes of n samples of that kind */
static jlong frameBytes(jlong n, int bits) {
	return bits == 10 ? (n + 3) / 4 * 5 : bits == 12 ? (n + 1) / 2 * 3 : 2 * n;
}

static void store16(unsigned char *p, jlong i, int v) {
	p[2 * i] = v, p[2 * i + 1] = v >> 8;
}

/* Puts v into an OutArg, as a Float or as an Integer rounded to the nearest */
static void set(JNIEnv *e, jobject arg, int isFloat, double v) {
	jvalue a;
	if (isFloat) a.f = v; else a.i = lround(v);
	(*e)->SetObjectField(e, arg, mValue, (*e)->CallStaticObjectMethodA(e, isFloat ? floatClass : integerClass, isFloat ? floatOf : integerOf, &a));
}

/* Reads a calibration string into p; 0 when it holds fewer than 26 numbers or a word that is no number */
static int parse(JNIEnv *e, jstring text, double p[CAM_COUNT]) {
	const char *s = text ? (*e)->GetStringUTFChars(e, text, NULL) : NULL, *at = s;
	char *end;
	int n = 0;
	while (at && *(at += strspn(at, " ,\r\n"))) {
		double v = strtod(at, &end);
		if (end == at || (*end && !strchr(" ,\r\n", *end))) { n = -1; break; }
		if (n < CAM_COUNT) p[n] = v;
		n++, at = end;
	}
	if (s) (*e)->ReleaseStringUTFChars(e, text, s);
	return n >= CAM_COUNT;
}

static jint loadCamParams(JNIEnv *e, jclass c, jstring text) {
	double p[CAM_COUNT];
	if (!parse(e, text, p)) return -1;
	memcpy(cam, p, sizeof cam);
	haveCam = 1;
	return 0;
}

static jint init(JNIEnv *e, jclass c, jstring text) {
	if (loadCamParams(e, c, text)) return -1;
	cacheCx = cam[CXD], cacheCy = cam[CYD], cacheF = cam[FXD];
	haveCache = 1, d2cOn = 0;
	return 0;
}

static jint refreshWorldConversionCache(JNIEnv *e, jclass c, jint cx, jint cy, jint f) {
	if (f <= 0) return -1;
	cacheCx = cx, cacheCy = cy, cacheF = f;
	haveCache = 1;
	return 0;
}

static void release(JNIEnv *e, jclass c) {
	haveCam = haveCache = d2cOn = 0;
}

static jint enableD2C(JNIEnv *e, jclass c, jboolean on) {
	d2cOn = on;
	return 0;
}

/* A depth pixel (u, v) at depth z to world coordinates by the cache; -1 without the cache or for z <= 0 */
static int toWorld(double u, double v, double z, double w[3]) {
	if (!haveCache || z <= 0) return -1;
	w[0] = (u - cacheCx) * z / cacheF, w[1] = (cacheCy - v) * z / cacheF, w[2] = z;
	return 0;
}

static jint depthToWorld(JNIEnv *e, jclass c, jfloat u, jfloat v, jfloat z, jobject x, jobject y, jobject oz) {
	double w[3];
	if (toWorld(u, v, z, w)) return -1;
	set(e, x, 1, w[0]), set(e, y, 1, w[1]), set(e, oz, 1, w[2]);
	return 0;
}

static jint worldToDepth(JNIEnv *e, jclass c, jfloat wx, jfloat wy, jfloat wz, jobject x, jobject y, jobject z) {
	if (!haveCache || wz <= 0) return -1;
	set(e, x, 1, cacheCx + wx * cacheF / wz), set(e, y, 1, cacheCy - wy * cacheF / wz), set(e, z, 1, wz);
	return 0;
}

/* A depth pixel (u, v) at depth s to its colour pixel (x, y), with or without the colour distortion; -1 where Q.z <= 0 */
static int toColour(double u, double v, double s, int distort, double *x, double *y) {
	double p[3] = {(u - cam[CXD]) * s / cam[FXD], (v - cam[CYD]) * s / cam[FYD], s}, q[3];
	for (int i = 0; i < 3; i++) q[i] = cam[R + 3 * i] * p[0] + cam[R + 3 * i + 1] * p[1] + cam[R + 3 * i + 2] * p[2] + cam[T + i];
	if (q[2] <= 0) return -1;
	double a = q[0] / q[2], b = q[1] / q[2], r2 = a * a + b * b, k = 1 + cam[K1] * r2 + cam[K2] * r2 * r2 + cam[K3] * r2 * r2 * r2;
	if (distort) {
		double a2 = a * k + 2 * cam[P1] * a * b + cam[P2] * (r2 + 2 * a * a);
		b = b * k + cam[P1] * (r2 + 2 * b * b) + 2 * cam[P2] * a * b, a = a2;
	}
	*x = cam[FXC] * a + cam[CXC], *y = cam[FYC] * b + cam[CYC];
	return 0;
}

static jint colourPixel(JNIEnv *e, jint u, jint v, jshort s, jobject x, jobject y, int distort) {
	double cx, cy;
	if (!haveCam || s <= 0 || toColour(u, v, s, distort, &cx, &cy)) return -1;
	set(e, x, 0, cx), set(e, y, 0, cy);
	return 0;
}

static jint depthToColor(JNIEnv *e, jclass c, jint u, jint v, jshort s, jobject x, jobject y) {
	return colourPixel(e, u, v, s, x, y, 1);
}

static jint depthToColorByIntrinsic(JNIEnv *e, jclass c, jint u, jint v, jshort s, jobject x, jobject y) {
	return colourPixel(e, u, v, s, x, y, 0);
}

static jint colorToDepth(JNIEnv *e, jclass c, jint cx, jint cy, jshort s, jobject x, jobject y) {
	if (!haveCam || s <= 0) return -1;
	double q[3] = {(cx - cam[CXC]) * s / cam[FXC] - cam[T], (cy - cam[CYC]) * s / cam[FYC] - cam[T + 1], s - cam[T + 2]}, p[3];
	for (int i = 0; i < 3; i++) p[i] = cam[R + i] * q[0] + cam[R + 3 + i] * q[1] + cam[R + 6 + i] * q[2];
	if (p[2] <= 0) return -1;
	set(e, x, 0, cam[FXD] * p[0] / p[2] + cam[CXD]), set(e, y, 0, cam[FYD] * p[1] / p[2] + cam[CYD]);
	return 0;
}

/* mappingDepth2Color's rule: dst cleared, each depth to its colour pixel, the nearest depth winning */
static void map(const unsigned char *src, jint sw, jint sh, unsigned char *dst, jint dw, jint dh, int distort) {
	memset(dst, 0, 2 * (size_t)dw * dh);
	for (jlong i = 0; i < (jlong)sw * sh; i++) {
		int s = sample(src, i, 16);
		double x, y;
		if (!s || toColour(i % sw, i / sw, s, distort, &x, &y)) continue;
		long cx = lround(x), cy = lround(y);
		if (cx < 0 || cy < 0 || cx >= dw || cy >= dh) continue;
		int old = sample(dst, cy * dw + cx, 16);
		if (!old || s < old) store16(dst, cy * dw + cx, s);
	}
}

static jint mappingDepth2Color(JNIEnv *e, jclass c, jobject src, jint sw, jint sh, jobject dst, jint dw, jint dh, jboolean distort) {
	Buf s, d;
	int ok = haveCam & acquire(e, src, 2 * pixels(sw, sh), &s) & acquire(e, dst, 2 * pixels(dw, dh), &d);
	if (ok) map(s.p, sw, sh, d.p, dw, dh, distort);
	return done(e, ok, &s, &d);
}

/* Natives that hand a frame call on to its shared body, which takes one argument more */
#define FRAME_CALL(name, body, arg) static jint name(JNIEnv *e, jclass c, jobject src, jobject dst, jint w, jint h) { \
	return body(e, src, dst, w, h, arg); }
#define FRAME_CALL_WITH(name, body, type, arg) static jint name(JNIEnv *e, jclass c, jobject src, jobject dst, jint w, jint h, type more) { \
	return body(e, src, dst, w, h, more, arg); }

static jint unpack(JNIEnv *e, jobject src, jobject dst, jint w, jint h, int bits) {
	jlong n = pixels(w, h);
	Buf s, d;
	int ok = acquire(e, src, frameBytes(n, bits), &s) & acquire(e, dst, 2 * n, &d);
	for (jlong i = 0; ok && i < n; i++) store16(d.p, i, sample(s.p, i, bits));
	return done(e, ok, &s, &d);
}

FRAME_CALL(unpackRaw10, unpack, 10)
FRAME_CALL(unpackRaw12, unpack, 12)

/* Shift values in quarter pixels to depth: 4·fx·baseline / value; registered to the colour view while D2C is on */
static jint toDepth(JNIEnv *e, jobject src, jobject dst, jint w, jint h, int bits) {
	jlong n = pixels(w, h);
	Buf s, d;
	int ok = haveCam & acquire(e, src, frameBytes(n, bits), &s) & acquire(e, dst, 2 * n, &d);
	unsigned char *depth = ok && d2cOn ? malloc(2 * n) : d.p;
	ok = ok && depth;
	for (jlong i = 0; ok && i < n; i++) {
		int v = sample(s.p, i, bits);
		double z = v ? 4 * cam[FXD] * cam[BASELINE] / v : 0;
		store16(depth, i, z > 65535 ? 65535 : lround(z));
	}
	if (depth != d.p) {
		if (ok) map(depth, w, h, d.p, w, h, 0);
		free(depth);
	}
	return done(e, ok, &s, &d);
}

FRAME_CALL(shift9_2ToDepth, toDepth, 16)
FRAME_CALL(raw10ToDepth, toDepth, 10)
FRAME_CALL(raw12ToDepth, toDepth, 12)

/* In place: every blob of at most maxSize pixels, neighbours differing by at most maxDiff, becomes newVal */
static jint filterSpeckles(JNIEnv *e, jclass c, jobject buf, jint w, jint h, jint newVal, jint maxSize, jint maxDiff) {
	jlong n = pixels(w, h);
	Buf b;
	int ok = acquire(e, buf, 2 * n, &b);
	jlong *blob = ok ? malloc(n * sizeof *blob) : NULL;
	char *seen = ok ? calloc(n, 1) : NULL;
	ok = ok && blob && seen;
	for (jlong i = 0; ok && i < n; i++) {
		if (seen[i] || sample(b.p, i, 16) == newVal) continue;
		jlong size = 1;
		blob[0] = i, seen[i] = 1;
		for (jlong k = 0; k < size; k++) {
			jlong p = blob[k], next[4] = {p % w ? p - 1 : -1, (p + 1) % w ? p + 1 : -1, p - w, p + w};
			for (int j = 0; j < 4; j++) {
				jlong q = next[j];
				if (q < 0 || q >= n || seen[q]) continue;
				int t = sample(b.p, q, 16);
				if (t != newVal && abs(t - sample(b.p, p, 16)) <= maxDiff) seen[q] = 1, blob[size++] = q;
			}
		}
		for (jlong k = 0; size <= maxSize && k < size; k++) store16(b.p, blob[k], newVal);
	}
	free(blob), free(seen);
	return done(e, ok, &b, NULL);
}

/* The pixel layouts in memory: R G B; R G B 255 (RGBA, also as a little-endian int[]); B G R 255 (BGRA) */
enum { RGB888, RGBA, BGRA };

static void pixel(unsigned char *p, jlong i, int r, int g, int b, int layout) {
	if (layout == RGB888) p += 3 * i, p[0] = r, p[1] = g, p[2] = b;
	else p += 4 * i, p[0] = layout == BGRA ? b : r, p[1] = g, p[2] = layout == BGRA ? r : b, p[3] = 255;
}

static jlong imageBytes(jlong n, int layout) {
	return (layout == RGB888 ? 3 : 4) * n;
}

static int clamp(double v) {
	long r = lround(v);
	return r < 0 ? 0 : r > 255 ? 255 : r;
}

static jint nv21(JNIEnv *e, jobject src, jobject dst, jint w, jint h, jboolean mirror, int layout) {
	jlong n = pixels(w, h), stride = (w + 1) / 2 * 2;
	Buf s, d;
	int ok = acquire(e, src, n + (h + 1) / 2 * stride, &s) & acquire(e, dst, imageBytes(n, layout), &d);
	for (jlong i = 0; ok && i < n; i++) {
		jlong y = i / w, x = mirror ? w - 1 - i % w : i % w;
		const unsigned char *vu = s.p + n + y / 2 * stride + x / 2 * 2;
		double Y = s.p[y * w + x], V = vu[0] - 128, U = vu[1] - 128;
		pixel(d.p, i, clamp(Y + 1.402 * V), clamp(Y - 0.344 * U - 0.714 * V), clamp(Y + 1.772 * U), layout);
	}
	return done(e, ok, &s, &d);
}

FRAME_CALL_WITH(nv21ToRGB888, nv21, jboolean, RGB888)
FRAME_CALL_WITH(nv21ToRGBA, nv21, jboolean, RGBA)
FRAME_CALL_WITH(nv21ToBGRA, nv21, jboolean, BGRA)

/* The grey of an IR sample with 10 significant bits */
static int grey(int v) {
	return v >> 2 > 255 ? 255 : v >> 2;
}

static jint ir(JNIEnv *e, jobject src, jobject dst, jint w, jint h, int layout) {
	jlong n = pixels(w, h);
	Buf s, d;
	int ok = acquire(e, src, 2 * n, &s) & acquire(e, dst, imageBytes(n, layout), &d);
	for (jlong i = 0; ok && i < n; i++) {
		int g = grey(sample(s.p, i, 16));
		pixel(d.p, i, g, g, g, layout);
	}
	return done(e, ok, &s, &d);
}

FRAME_CALL(irToRGB888, ir, RGB888)
FRAME_CALL(irToBGRA, ir, BGRA)

/* The contract's hue(h), h in [0, 360), into c as R G B */
static void hue(double h, int c[3]) {
	int i = h / 60, up = 255 * (h / 60 - i), down = 255 - up;
	int table[6][3] = {{255, up, 0}, {down, 255, 0}, {0, 255, up}, {0, down, 255}, {up, 0, 255}, {255, 0, down}};
	memcpy(c, table[i], sizeof table[i]);
}

/* Colours a depth frame by the Rgb_Type's native value; depth 0 is black */
static jint depthColour(JNIEnv *e, jobject src, jobject dst, jint w, jint h, jint type, int layout) {
	jlong n = pixels(w, h), *less = calloc(65536, sizeof *less), count = 0;
	int lo = 65535, hi = 0;
	Buf s, d;
	int ok = acquire(e, src, 2 * n, &s) & acquire(e, dst, imageBytes(n, layout), &d) && less;
	for (jlong i = 0; ok && i < n; i++) {
		int v = sample(s.p, i, 16);
		if (v) less[v]++, lo = v < lo ? v : lo, hi = v > hi ? v : hi;
	}
	for (int v = 0; ok && v < 65536; v++) {
		jlong k = less[v];
		less[v] = count, count += k;
	}
	for (jlong i = 0; ok && i < n; i++) {
		int v = sample(s.p, i, 16), c[3] = {0, 0, 0};
		double share = count ? (double)less[v] / count : 0;
		if (v && type == 1) c[0] = c[1] = c[2] = 255 * (1 - share);
		else if (v && type <= 3) hue((v % 256) * 360.0 / 256, c);
		else if (v && type == 4) hue(hi > lo ? 240.0 * (v - lo) / (hi - lo) : 0, c);
		else if (v && type == 5) hue((v % 1000) * 360.0 / 1000, c);
		else if (v) hue(360 * share, c);
		for (int k = 0; v && type == 2 && k < 3; k++) c[k] *= 1 - share;
		pixel(d.p, i, c[0], c[1], c[2], layout);
	}
	free(less);
	return done(e, ok, &s, &d);
}

FRAME_CALL_WITH(depthToRGB888, depthColour, jint, RGB888)
FRAME_CALL_WITH(depthToRGBA, depthColour, jint, RGBA)
FRAME_CALL_WITH(depthToBGRA, depthColour, jint, BGRA)

static FILE *openFile(JNIEnv *e, jobject path) {
	const char *p = path ? (*e)->GetStringUTFChars(e, path, NULL) : NULL;
	FILE *f = p ? fopen(p, "wb") : NULL;
	if (p) (*e)->ReleaseStringUTFChars(e, path, p);
	return f;
}

/* Closes a file being written; whether the whole call went well */
static int closeFile(FILE *f, int ok) {
	return f && !ferror(f) & !fclose(f) && ok;
}

/* What a PNM is made from: RGB888 or RGBA (PPM, 3 + kind bytes a pixel), RAW10, RAW12 or IR (8-bit PGM), 16-bit samples */
enum { PNM_RGB888, PNM_RGBA, PNM_RAW10, PNM_RAW12, PNM_IR, PNM_16 };

static jint savePnm(JNIEnv *e, jobject buf, jobject path, jint w, jint h, int kind) {
	jlong n = pixels(w, h);
	int colour = kind <= PNM_RGBA, bits = kind == PNM_RAW10 ? 10 : kind == PNM_RAW12 ? 12 : 16;
	Buf b;
	FILE *f = NULL;
	int ok = acquire(e, buf, colour ? (3 + kind) * n : frameBytes(n, bits), &b) && (f = openFile(e, path));
	if (ok) fprintf(f, "P%c\n%d %d\n%d\n", colour ? '6' : '5', w, h, kind == PNM_16 ? 65535 : 255);
	for (jlong i = 0; ok && i < n; i++) {
		int v = colour ? 0 : sample(b.p, i, bits);
		unsigned char grey16[2] = {kind == PNM_IR ? grey(v) : v >> (bits - 8), v};
		fwrite(colour ? b.p + (3 + kind) * i : grey16, colour ? 3 : kind == PNM_16 ? 2 : 1, 1, f);
	}
	return done(e, closeFile(f, ok), &b, NULL);
}

FRAME_CALL(saveRGB888ToPnm, savePnm, PNM_RGB888)
FRAME_CALL(saveRGBAToPnm, savePnm, PNM_RGBA)
FRAME_CALL(saveRaw10ToPnm, savePnm, PNM_RAW10)
FRAME_CALL(saveRaw12ToPnm, savePnm, PNM_RAW12)
FRAME_CALL(saveIRToPnm, savePnm, PNM_IR)
FRAME_CALL(saveShortToPnm, savePnm, PNM_16)

static jint savePng(JNIEnv *e, jclass c, jobject buf, jobject path, jint w, jint h) {
	Buf b;
	FILE *f = NULL;
	int ok = acquire(e, buf, 2 * pixels(w, h), &b) && (f = openFile(e, path));
	png_structp png = ok ? png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL) : NULL;
	png_infop info = png ? png_create_info_struct(png) : NULL;
	if (info && !setjmp(png_jmpbuf(png))) {
		png_init_io(png, f);
		png_set_IHDR(png, info, w, h, 16, PNG_COLOR_TYPE_GRAY, PNG_INTERLACE_NONE, PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
		png_write_info(png, info);
		png_set_swap(png);
		for (jint y = 0; y < h; y++) png_write_row(png, b.p + 2 * (jlong)y * w);
		png_write_end(png, NULL);
	} else ok = 0;
	png_destroy_write_struct(&png, &info);
	return done(e, closeFile(f, ok), &b, NULL);
}

/* libjpeg's error handler jumps back instead of ending the process */
struct jpegError { struct jpeg_error_mgr manager; jmp_buf jump; };

static void jpegFail(j_common_ptr j) {
	longjmp(((struct jpegError *)j->err)->jump, 1);
}

static jint saveJpeg(JNIEnv *e, jclass c, jobject buf, jobject path, jint w, jint h) {
	Buf b;
	FILE *f = NULL;
	struct jpeg_compress_struct j;
	struct jpegError error;
	int ok = acquire(e, buf, 3 * pixels(w, h), &b) && (f = openFile(e, path));
	j.err = jpeg_std_error(&error.manager);
	error.manager.error_exit = jpegFail;
	jpeg_create_compress(&j);
	if (ok && !setjmp(error.jump)) {
		jpeg_stdio_dest(&j, f);
		j.image_width = w, j.image_height = h, j.input_components = 3, j.in_color_space = JCS_RGB;
		jpeg_set_defaults(&j);
		jpeg_set_quality(&j, 90, TRUE);
		jpeg_start_compress(&j, TRUE);
		for (JSAMPROW row; j.next_scanline < j.image_height; jpeg_write_scanlines(&j, &row, 1)) row = b.p + 3 * (jlong)j.next_scanline * w;
		jpeg_finish_compress(&j);
	} else ok = 0;
	jpeg_destroy_compress(&j);
	return done(e, closeFile(f, ok), &b, NULL);
}

/* An ASCII PLY of the world points of every pixel with depth > 0 */
static jint savePly(JNIEnv *e, jclass c, jobject buf, jobject path, jint w, jint h) {
	jlong n = pixels(w, h), count = 0;
	Buf b;
	FILE *f = NULL;
	int ok = haveCache & acquire(e, buf, 2 * n, &b) && (f = openFile(e, path));
	for (jlong i = 0; ok && i < n; i++) count += sample(b.p, i, 16) > 0;
	if (ok) fprintf(f, "ply\nformat ascii 1.0\nelement vertex %lld\nproperty float x\nproperty float y\nproperty float z\nend_header\n", (long long)count);
	for (jlong i = 0; ok && i < n; i++) {
		double p[3];
		if (!toWorld(i % w, i / w, sample(b.p, i, 16), p)) fprintf(f, "%g %g %g\n", p[0], p[1], p[2]);
	}
	return done(e, closeFile(f, ok), &b, NULL);
}

#define BUF "Ljava/nio/ByteBuffer;"
#define OUT "Lcom/selvalix/OutArg;"
#define STR "Ljava/lang/String;"
/* The ByteBuffer and byte[] overloads of one call */
#define BOTH(name, rest, function) {name, "(" BUF rest, function}, {name, "([B" rest, function}
static JNINativeMethod methods[] = {
	{"init", "(" STR ")I", init},
	{"loadCamParams", "(" STR ")I", loadCamParams},
	{"refreshWorldConversionCache", "(III)I", refreshWorldConversionCache},
	{"release", "()V", release},
	{"enableD2C", "(Z)I", enableD2C},
	{"CoordinateConverterDepthToWorld", "(FFF" OUT OUT OUT ")I", depthToWorld},
	{"CoordinateConverterWorldToDepth", "(FFF" OUT OUT OUT ")I", worldToDepth},
	{"CoordinateConverterDepthToColor", "(IIS" OUT OUT ")I", depthToColor},
	{"CoordinateConverterD2C", "(IIS" OUT OUT ")I", depthToColorByIntrinsic},
	{"CoordinateConverterC2D", "(IIS" OUT OUT ")I", colorToDepth},
	{"mappingDepth2Color", "(" BUF "II" BUF "IIZ)I", mappingDepth2Color},
	{"UnPackRaw10", "(" BUF BUF "II)I", unpackRaw10},
	BOTH("UnPackRaw12", BUF "II)I", unpackRaw12),
	BOTH("shift9_2ToDepth", BUF "II)I", shift9_2ToDepth),
	{"raw10_2_Depth", "(" BUF BUF "II)I", raw10ToDepth},
	BOTH("raw12_2_Depth", BUF "II)I", raw12ToDepth),
	{"filterSpeckles", "(" BUF "IIIII)I", filterSpeckles},
	BOTH("nv21_2_RGB888", BUF "IIZ)I", nv21ToRGB888),
	BOTH("nv21_2_RGBA", BUF "IIZ)I", nv21ToRGBA),
	{"nv21_2_RGBA", "([B[IIIZ)I", nv21ToRGBA},
	{"nv21_2_BGRA", "([B[IIIZ)I", nv21ToBGRA},
	BOTH("ir_2_RGB888", BUF "II)I", irToRGB888),
	{"ir_2_BGRA", "(" BUF "[III)I", irToBGRA},
	{"ir_2_BGRA", "([B[III)I", irToBGRA},
	BOTH("depth_2_RGB888", BUF "III)I", depthToRGB888),
	{"depth_2_RGBA", "(" BUF BUF "III)I", depthToRGBA},
	{"depth_2_BGRA", "(" BUF "[IIII)I", depthToBGRA},
	{"depth_2_BGRA", "([B[IIII)I", depthToBGRA},
	{"saveRGB888ToPnm", "(" BUF STR "II)I", saveRGB888ToPnm},
	{"saveRGBAToPnm", "(" BUF STR "II)I", saveRGBAToPnm},
	{"saveRaw10_2_8Pnm", "(" BUF STR "II)I", saveRaw10ToPnm},
	{"saveRaw12_2_8Pnm", "(" BUF STR "II)I", saveRaw12ToPnm},
	BOTH("saveIR_2_8Pnm", STR "II)I", saveIRToPnm),
	BOTH("saveShort_2_16Pnm", STR "II)I", saveShortToPnm),
	BOTH("save16bit_2_png", STR "II)I", savePng),
	{"saveRGB888_2_jpg", "(" BUF STR "II)I", saveJpeg},
	{"depth_fomat_ply", "(" BUF STR "II)I", savePly},
};

static jclass globalClass(JNIEnv *e, const char *name) {
	return (*e)->NewGlobalRef(e, (*e)->FindClass(e, name));
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *e;
	if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6)) return JNI_ERR;
	byteArrayClass = globalClass(e, "[B"), intArrayClass = globalClass(e, "[I");
	floatClass = globalClass(e, "java/lang/Float"), integerClass = globalClass(e, "java/lang/Integer");
	floatOf = (*e)->GetStaticMethodID(e, floatClass, "valueOf", "(F)Ljava/lang/Float;");
	integerOf = (*e)->GetStaticMethodID(e, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	mValue = (*e)->GetFieldID(e, (*e)->FindClass(e, "com/selvalix/OutArg"), "mValue", "Ljava/lang/Object;");
	jclass natives = (*e)->FindClass(e, "com/selvalix/NativeMethods");
	return (*e)->RegisterNatives(e, natives, methods, sizeof methods / sizeof *methods) ? JNI_ERR : JNI_VERSION_1_6;
}
