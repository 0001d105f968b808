/*
 * Stand-in for the proprietary native library "next-lib" (com.privizo.ai.sleep.SlpAi), written
 * from its Java callers only. It is plain signal processing (moving averages and peak picking on
 * the 200 Hz sample series), not the original algorithm. The handle is a malloc'ed State. Like the
 * library, it calls SlpAi's private notify methods back: once a second of samples the heart rate
 * and the event status when they change (with the stretch of the status that ended as an event),
 * and the whole session as the summary at Term. Times are milliseconds since Init.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define RATE 200          /* samples per second: each Add is 5 ms */
#define HR_WIN (10 * RATE)  /* heart rate from the last 10 s */
#define BR_WIN (60 * RATE)  /* breathing rate from the last 60 s */
#define FLAT_WIN (2 * RATE) /* no-signal check over the last 2 s */

typedef struct {
    int *x;
    int n, cap;
    int hr, status;  /* the heart rate and status last told (status -1: none yet) */
    int since;       /* the sample where that status began (the first one at 0) */
} State;

/* y[i] = mean of x over +-s/2 around i minus mean over +-b/2 (clipped at the ends). */
static void band(const int *x, int n, int s, int b, double *y)
{
    int64_t *ps = malloc(sizeof(int64_t) * (n + 1));
    int i;
    if (!ps) return;
    ps[0] = 0;
    for (i = 0; i < n; i++) ps[i + 1] = ps[i] + x[i];
    for (i = 0; i < n; i++) {
        int a = i - s / 2 < 0 ? 0 : i - s / 2, c = i + s / 2 >= n ? n - 1 : i + s / 2;
        int d = i - b / 2 < 0 ? 0 : i - b / 2, e = i + b / 2 >= n ? n - 1 : i + b / 2;
        y[i] = (double)(ps[c + 1] - ps[a]) / (c - a + 1) - (double)(ps[e + 1] - ps[d]) / (e - d + 1);
    }
    free(ps);
}

/*
 * Peaks of the band-passed x[0..n): positive local maxima that are the largest within +-gap
 * samples and at least half the largest within +-b samples (so the quiet stretch between two
 * far-apart beats gives none). Returns a malloc'ed list of indices (offset by base) and its
 * length in *np.
 */
static int *peaks(const int *x, int n, int s, int b, int gap, int base, int *np)
{
    double *y = calloc(n > 0 ? n : 1, sizeof(double));
    int *pos = malloc(sizeof(int) * (n / 2 + 1));
    int i, j, k = 0;
    *np = 0;
    if (!y || !pos) { free(y); free(pos); return NULL; }
    band(x, n, s, b, y);
    for (i = 1; i < n - 1; i++) {
        int ok = y[i] > 0 && y[i] > y[i - 1] && y[i] >= y[i + 1];
        for (j = i - gap; ok && j <= i + gap; j++)
            if (j >= 0 && j < n && j != i && (j < i ? y[j] >= y[i] : y[j] > y[i])) ok = 0;
        for (j = i - b; ok && j <= i + b; j++)
            if (j >= 0 && j < n && y[j] > 2 * y[i]) ok = 0;
        if (ok) pos[k++] = base + i;
    }
    free(y);
    *np = k;
    return pos;
}

/* Heart beats: 25 ms smoothing minus a 1 s mean, beats at least 0.3 s apart (<= 200 bpm). */
static int *r_peaks(const State *st, int from, int *np)
{
    return peaks(st->x + from, st->n - from, RATE / 40, RATE, RATE * 3 / 10, from, np);
}

/* Breaths: 1 s moving average minus a 10 s mean, breaths at least 1.5 s apart (<= 40 / min). */
static int *b_peaks(const State *st, int from, int *np)
{
    return peaks(st->x + from, st->n - from, RATE, 10 * RATE, RATE * 3 / 2, from, np);
}

/* Events per minute from the mean interval of pos[], counting intervals within [lo, hi]. */
static int per_minute(const int *pos, int np, int lo, int hi)
{
    int i, k = 0;
    double sum = 0;
    for (i = 1; i < np; i++) {
        int d = pos[i] - pos[i - 1];
        if (d >= lo && d <= hi) { sum += d; k++; }
    }
    return k < 2 ? 0 : (int)(60.0 * RATE * k / sum + 0.5);   /* no libm: native.sh has no -lm */
}

/* Heart rate from the beats since sample from; 0 with less than 3 s of samples. */
static int heart_rate(const State *st, int from)
{
    int np, hr, *pos;
    if (st->n - from < 3 * RATE) return 0;
    pos = r_peaks(st, from, &np);
    hr = per_minute(pos, np, RATE * 3 / 10, RATE * 3 / 2);   /* 40..200 bpm */
    free(pos);
    return hr;
}

/* 0 normal, 1 no signal (no data, or the last 2 s are flat). */
static int event_status(const State *st)
{
    int i, lo, hi;
    if (st->n == 0) return 1;
    lo = hi = st->x[st->n - 1];
    for (i = st->n > FLAT_WIN ? st->n - FLAT_WIN : 0; i < st->n; i++) {
        if (st->x[i] < lo) lo = st->x[i];
        if (st->x[i] > hi) hi = st->x[i];
    }
    return hi - lo < 1 ? 1 : 0;
}

static void tell(JNIEnv *env, jobject self, const char *method, int value)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), method, "(I)V");
    if (m) (*env)->CallVoidMethod(env, self, m, value);
}

/* Hands SlpAi's method a SleepEvent of status over samples [from, to) with heart rate hr. */
static void tell_event(JNIEnv *env, jobject self, const char *method, int status, int from,
                       int to, int hr)
{
    jclass c = (*env)->FindClass(env, "com/privizo/ai/sleep/SlpAi$SleepEvent");
    jobject ev = c ? (*env)->AllocObject(env, c) : NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), method,
                                      "(Lcom/privizo/ai/sleep/SlpAi$SleepEvent;)V");
    if (!ev || !m) return;
    (*env)->SetByteField(env, ev, (*env)->GetFieldID(env, c, "status", "B"), (jbyte)status);
    (*env)->SetLongField(env, ev, (*env)->GetFieldID(env, c, "startTime", "J"), from * 1000LL / RATE);
    (*env)->SetLongField(env, ev, (*env)->GetFieldID(env, c, "endTime", "J"), to * 1000LL / RATE);
    (*env)->SetIntField(env, ev, (*env)->GetFieldID(env, c, "heartRate", "I"), hr);
    (*env)->CallVoidMethod(env, self, m, ev);
}

/* Once a second of samples: a changed heart rate; a changed status, after the stretch it ends. */
static void check(JNIEnv *env, jobject self, State *st)
{
    int hr = heart_rate(st, st->n > HR_WIN ? st->n - HR_WIN : 0), status = event_status(st);
    if (hr != st->hr) {
        st->hr = hr;
        tell(env, self, "notifyHeartRate", hr);
    }
    if (status != st->status) {
        if (st->status >= 0) {
            tell_event(env, self, "notifyEvent", st->status, st->since, st->n,
                       heart_rate(st, st->since));
            st->since = st->n;
        }
        st->status = status;
        tell(env, self, "notifyEventCode", status);
    }
}

static jintArray to_java(JNIEnv *env, int *pos, int np)
{
    jintArray a = (*env)->NewIntArray(env, np);
    if (a && np > 0) (*env)->SetIntArrayRegion(env, a, 0, np, pos);
    free(pos);
    return a;
}

#define ST ((State *)(intptr_t)h)

JNIEXPORT jlong JNICALL Java_com_privizo_ai_sleep_SlpAi_Init(JNIEnv *env, jobject self)
{
    State *st = calloc(1, sizeof(State));
    if (st) st->status = -1;
    return (jlong)(intptr_t)st;
}

JNIEXPORT jint JNICALL Java_com_privizo_ai_sleep_SlpAi_Add(JNIEnv *env, jobject self, jlong h, jint hue)
{
    if (!h) return 0;
    if (ST->n == ST->cap) {
        int cap = ST->cap ? ST->cap * 2 : 4096;
        int *p = realloc(ST->x, sizeof(int) * cap);
        if (!p) return ST->n;
        ST->x = p; ST->cap = cap;
    }
    ST->x[ST->n++] = hue;
    if (ST->n % RATE == 0) check(env, self, ST);
    return ST->n;
}

JNIEXPORT jshort JNICALL Java_com_privizo_ai_sleep_SlpAi_GetHR(JNIEnv *env, jobject self, jlong h)
{
    return h ? (jshort)heart_rate(ST, ST->n > HR_WIN ? ST->n - HR_WIN : 0) : 0;
}

JNIEXPORT jbyte JNICALL Java_com_privizo_ai_sleep_SlpAi_GetBR(JNIEnv *env, jobject self, jlong h)
{
    int np, br, *pos;
    if (!h || ST->n < 10 * RATE) return 0;
    pos = b_peaks(ST, ST->n > BR_WIN ? ST->n - BR_WIN : 0, &np);
    br = per_minute(pos, np, RATE * 3 / 2, 10 * RATE);        /* 6..40 per minute */
    free(pos);
    return (jbyte)br;
}

JNIEXPORT jbyte JNICALL Java_com_privizo_ai_sleep_SlpAi_GetEventStatus(JNIEnv *env, jobject self, jlong h)
{
    return h ? (jbyte)event_status(ST) : 1;
}

/* Sample indices of all heart-beat (R) peaks since Init. */
JNIEXPORT jintArray JNICALL Java_com_privizo_ai_sleep_SlpAi_GetRPosList(JNIEnv *env, jobject self, jlong h)
{
    int np = 0, *pos = h ? r_peaks(ST, 0, &np) : NULL;
    return to_java(env, pos, np);
}

/* Sample indices of all breathing peaks since Init. */
JNIEXPORT jintArray JNICALL Java_com_privizo_ai_sleep_SlpAi_GetBPosList(JNIEnv *env, jobject self, jlong h)
{
    int np = 0, *pos = h ? b_peaks(ST, 0, &np) : NULL;
    return to_java(env, pos, np);
}

/*
 * Ends the recording: the whole session (its last status, all its beats) goes to the summary.
 * Returns the number of samples taken. The data stays until Destroy.
 */
JNIEXPORT jint JNICALL Java_com_privizo_ai_sleep_SlpAi_Term(JNIEnv *env, jobject self, jlong h)
{
    if (!h) return 0;
    tell_event(env, self, "notifySummary", event_status(ST), 0, ST->n, heart_rate(ST, 0));
    return ST->n;
}

JNIEXPORT void JNICALL Java_com_privizo_ai_sleep_SlpAi_Destroy(JNIEnv *env, jobject self, jlong h)
{
    if (!h) return;
    free(ST->x);
    free(ST);
}
