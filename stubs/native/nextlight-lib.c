/*
 * Stand-in for the proprietary native library "nextlight-lib" (com.privizo.ai.light.Light and
 * com.privizo.ai.light.ImageUtilNative), written from its Java callers only. It is plain signal
 * processing (peak detection on the camera colour series, BT.601 YUV->RGB), not the original
 * algorithm. All state lives in statics: there is one Light instance.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 30      /* samples per second (the sampling timer runs every 33 ms) */
#define CAP 3600     /* samples kept (2 minutes); the oldest half is dropped when full */
#define HR_WIN 300   /* heart rate uses the last 10 s */
#define MIN_GAP 8    /* peaks at least 0.27 s apart (at most 225 bpm) */
#define MAX_GAP 45   /* intervals longer than 1.5 s (below 40 bpm) are ignored */

/* No libm: tools/native.sh links without -lm. */
#define ROUND(v) ((int)((v) < 0 ? (v) - 0.5 : (v) + 0.5))
#define MAX(a, b) ((a) > (b) ? (a) : (b))
#define MIN(a, b) ((a) < (b) ? (a) : (b))

static double root(double v)
{
    double r = v > 1 ? v : 1;
    int i;
    for (i = 0; i < 64 && v > 0; i++) r = 0.5 * (r + v / r);
    return v > 0 ? r : 0;
}

static double buf[CAP];
static int count;
static jshort s1;
static double s2;

/* Peak times (sub-sample, parabolic) of x[0..n) after smoothing and removing a 1 s local mean. */
static int find_peaks(const double *x, int n, double *pk, int maxpk)
{
    static double y[CAP];
    int i, j, np = 0;
    for (i = 0; i < n; i++) {
        double s = 0, m = 0;
        int a = i - 2 < 0 ? 0 : i - 2, b = i + 2 >= n ? n - 1 : i + 2;
        int c = i - RATE / 2 < 0 ? 0 : i - RATE / 2, d = i + RATE / 2 >= n ? n - 1 : i + RATE / 2;
        for (j = a; j <= b; j++) s += x[j];
        for (j = c; j <= d; j++) m += x[j];
        y[i] = s / (b - a + 1) - m / (d - c + 1);
    }
    for (i = 1; i < n - 1 && np < maxpk; i++) {
        int ok = y[i] > 0 && y[i] > y[i - 1] && y[i] >= y[i + 1];
        for (j = i - MIN_GAP; ok && j <= i + MIN_GAP; j++)
            if (j >= 0 && j < n && j != i && (j < i ? y[j] >= y[i] : y[j] > y[i])) ok = 0;
        if (ok) {
            double den = y[i - 1] - 2 * y[i] + y[i + 1];
            pk[np++] = i + (den != 0 ? 0.5 * (y[i - 1] - y[i + 1]) / den : 0);
        }
    }
    return np;
}

/* Plausible beat intervals (in samples) between consecutive peaks of x[0..n). */
static int intervals(const double *x, int n, double *iv)
{
    static double pk[CAP];
    int i, k = 0, np = find_peaks(x, n, pk, CAP);
    for (i = 1; i < np; i++) {
        double d = pk[i] - pk[i - 1];
        if (d >= MIN_GAP && d <= MAX_GAP) iv[k++] = d;
    }
    return k;
}

static void update_hr(void)
{
    static double iv[CAP];
    int n = count < HR_WIN ? count : HR_WIN, i, k;
    double sum = 0;
    s1 = 0;
    if (n < 3 * RATE) return;                     /* need at least 3 s of data */
    k = intervals(buf + count - n, n, iv);
    if (k < 2) return;
    for (i = 0; i < k; i++) sum += iv[i];
    s1 = (jshort)ROUND(60.0 * RATE * k / sum);
}

JNIEXPORT jlong JNICALL Java_com_privizo_ai_light_Light_init(JNIEnv *env, jobject self, jobject ctx)
{
    count = 0; s1 = 0; s2 = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_privizo_ai_light_Light_addValue(JNIEnv *env, jobject self, jint hue, jint err)
{
    if (err != 0) return hue;                     /* bad sample: not stored */
    if (count == CAP) {
        memmove(buf, buf + CAP / 2, sizeof(double) * (CAP / 2));
        count = CAP / 2;
    }
    buf[count++] = hue;
    update_hr();
    return hue;                                   /* the accepted sample, as the caller replays it */
}

JNIEXPORT jshort JNICALL Java_com_privizo_ai_light_Light_getS1(JNIEnv *env, jobject self) { return s1; }

JNIEXPORT jdouble JNICALL Java_com_privizo_ai_light_Light_getS2(JNIEnv *env, jobject self) { return s2; }

JNIEXPORT void JNICALL Java_com_privizo_ai_light_Light_reset(JNIEnv *env, jobject self)
{
    count = 0; s1 = 0; s2 = 0;
}

/*
 * Ends a reading. Stress from all kept samples: RMSSD of the beat intervals, 0 ms -> 100, 100 ms or
 * more -> 0 (read with getS2 afterwards); the series and S1 are cleared.
 */
JNIEXPORT void JNICALL Java_com_privizo_ai_light_Light_term(JNIEnv *env, jobject self, jlong start)
{
    static double iv[CAP];
    int i, k = intervals(buf, count, iv);
    double ss = 0, rmssd;
    s2 = 0;
    count = 0; s1 = 0;
    if (k < 3) return;
    for (i = 1; i < k; i++) ss += (iv[i] - iv[i - 1]) * (iv[i] - iv[i - 1]);
    rmssd = root(ss / (k - 1)) * 1000.0 / RATE;
    s2 = rmssd >= 100 ? 0 : 100 - rmssd;
}

/* "<epoch seconds>.<FNV-1a 32-bit hash of 'nextlight:<seconds>' as 8 hex digits>". */
JNIEXPORT jstring JNICALL Java_com_privizo_ai_light_Light_getSignCode(JNIEnv *env, jobject self)
{
    char msg[64], out[64];
    unsigned int h = 2166136261u;
    long long t = (long long)time(NULL);
    const char *p;
    snprintf(msg, sizeof msg, "nextlight:%lld", t);
    for (p = msg; *p; p++) h = (h ^ (unsigned char)*p) * 16777619u;
    snprintf(out, sizeof out, "%lld.%08x", t, h);
    return (*env)->NewStringUTF(env, out);
}

/* BT.601 video-range YUV -> RGB, integer math. */
static void yuv2rgb(int y, int u, int v, int *r, int *g, int *b)
{
    int c = 298 * (y - 16), d = u - 128, e = v - 128;
    *r = (c + 409 * e + 128) >> 8;
    *g = (c - 100 * d - 208 * e + 128) >> 8;
    *b = (c + 516 * d + 128) >> 8;
    *r = *r < 0 ? 0 : *r > 255 ? 255 : *r;
    *g = *g < 0 ? 0 : *g > 255 ? 255 : *g;
    *b = *b < 0 ? 0 : *b > 255 ? 255 : *b;
}

/* Walks an I420 frame (Y plane, then U and V quarter planes); rgba and/or sums may be NULL. */
static int convert(JNIEnv *env, jbyteArray yuv, int w, int h, unsigned char *rgba, long long *sum)
{
    int cw = (w + 1) / 2, ch = (h + 1) / 2, x, yy, r, g, b;
    jbyte *src;
    const unsigned char *Y, *U, *V;
    if (!yuv || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, yuv) < w * h + 2 * cw * ch) return 0;
    src = (*env)->GetByteArrayElements(env, yuv, NULL);
    if (!src) return 0;
    Y = (const unsigned char *)src; U = Y + w * h; V = U + cw * ch;
    for (yy = 0; yy < h; yy++)
        for (x = 0; x < w; x++) {
            int ci = (yy / 2) * cw + x / 2;
            yuv2rgb(Y[yy * w + x], U[ci], V[ci], &r, &g, &b);
            if (rgba) {
                unsigned char *o = rgba + 4 * (yy * w + x);
                o[0] = r; o[1] = g; o[2] = b; o[3] = 255;
            }
            if (sum) { sum[0] += r; sum[1] += g; sum[2] += b; }
        }
    (*env)->ReleaseByteArrayElements(env, yuv, src, JNI_ABORT);
    return 1;
}

JNIEXPORT void JNICALL Java_com_privizo_ai_light_ImageUtilNative_yuv420p2Rgba(JNIEnv *env, jclass cls,
        jbyteArray yuv, jint width, jint height, jbyteArray rgba)
{
    jbyte *dst;
    if (!rgba || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, rgba) < 4 * width * height) return;
    dst = (*env)->GetByteArrayElements(env, rgba, NULL);
    if (!dst) return;
    convert(env, yuv, width, height, (unsigned char *)dst, NULL);
    (*env)->ReleaseByteArrayElements(env, rgba, dst, 0);
}

/* Hue in tenths of a degree (0..3599), saturation and value 0..100 of one colour. */
static void hsv(double r, double g, double b, jint *o)
{
    double mx = MAX(r, MAX(g, b)), mn = MIN(r, MIN(g, b)), hue = 0;
    if (mx > mn) {
        if (mx == r) hue = (g - b) / (mx - mn) + (g < b ? 6.0 : 0.0);
        else if (mx == g) hue = (b - r) / (mx - mn) + 2.0;
        else hue = (r - g) / (mx - mn) + 4.0;
    }
    o[0] = ROUND(hue * 600.0) % 3600;
    o[1] = mx > 0 ? ROUND(100.0 * (mx - mn) / mx) : 0;
    o[2] = ROUND(100.0 * mx / 255.0);
}

/*
 * out[0..2] hue, saturation, value of the frame's mean colour (so reds around 0/360 degrees do
 * not average to cyan; CameraPreviewView treats hues 150..3450, i.e. 15..345 degrees, as "not
 * red"), out[3..5] the same of the centre pixel (the sample CameraPreviewView feeds to Light),
 * out[6] the centre pixel's colour as 0xRRGGBBAA.
 */
JNIEXPORT void JNICALL Java_com_privizo_ai_light_ImageUtilNative_yuv420p2AvgHsvRgba(JNIEnv *env, jclass cls,
        jbyteArray yuv, jint width, jint height, jintArray out7)
{
    long long sum[3] = {0, 0, 0};
    jint o[7] = {0, 0, 0, 0, 0, 0, 0};
    double n = (double)width * height;
    unsigned char *rgba;
    if (!out7 || (*env)->GetArrayLength(env, out7) < 7 || width <= 0 || height <= 0) return;
    rgba = malloc(4 * (size_t)width * height);
    if (rgba && convert(env, yuv, width, height, rgba, sum)) {
        const unsigned char *c = rgba + 4 * ((height / 2) * width + width / 2);
        hsv(sum[0] / n, sum[1] / n, sum[2] / n, o);
        hsv(c[0], c[1], c[2], o + 3);
        o[6] = (jint)((unsigned)c[0] << 24 | (unsigned)c[1] << 16 | (unsigned)c[2] << 8 | c[3]);
    }
    free(rgba);
    (*env)->SetIntArrayRegion(env, out7, 0, 7, o);
}
