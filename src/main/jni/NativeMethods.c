/* The JNI library NativeMethods behind com.selvalix.NativeMethods: every call returns 0, or -1 on failure. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* The 26 calibration numbers, in the order of the calibration string */
enum { FXD, FYD, CXD, CYD, FXC, FYC, CXC, CYC, R, T = R + 9, K1 = T + 3, K2, P1, P2, K3, BASELINE, CAM_COUNT };
static double cam[CAM_COUNT];
static int haveCam, haveCache, d2cOn;
static double cacheCx, cacheCy, cacheF;

static jclass floatClass, integerClass;
static jmethodID floatOf, integerOf;
static jfieldID mValue;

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

#define OUT "Lcom/selvalix/OutArg;"
static JNINativeMethod methods[] = {
	{"init", "(Ljava/lang/String;)I", init},
	{"loadCamParams", "(Ljava/lang/String;)I", loadCamParams},
	{"refreshWorldConversionCache", "(III)I", refreshWorldConversionCache},
	{"release", "()V", release},
	{"enableD2C", "(Z)I", enableD2C},
	{"CoordinateConverterDepthToWorld", "(FFF" OUT OUT OUT ")I", depthToWorld},
	{"CoordinateConverterWorldToDepth", "(FFF" OUT OUT OUT ")I", worldToDepth},
	{"CoordinateConverterDepthToColor", "(IIS" OUT OUT ")I", depthToColor},
	{"CoordinateConverterD2C", "(IIS" OUT OUT ")I", depthToColorByIntrinsic},
	{"CoordinateConverterC2D", "(IIS" OUT OUT ")I", colorToDepth},
};

static jclass globalClass(JNIEnv *e, const char *name) {
	return (*e)->NewGlobalRef(e, (*e)->FindClass(e, name));
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *e;
	if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6)) return JNI_ERR;
	floatClass = globalClass(e, "java/lang/Float"), integerClass = globalClass(e, "java/lang/Integer");
	floatOf = (*e)->GetStaticMethodID(e, floatClass, "valueOf", "(F)Ljava/lang/Float;");
	integerOf = (*e)->GetStaticMethodID(e, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	mValue = (*e)->GetFieldID(e, (*e)->FindClass(e, "com/selvalix/OutArg"), "mValue", "Ljava/lang/Object;");
	jclass natives = (*e)->FindClass(e, "com/selvalix/NativeMethods");
	return (*e)->RegisterNatives(e, natives, methods, sizeof methods / sizeof *methods) ? JNI_ERR : JNI_VERSION_1_6;
}
