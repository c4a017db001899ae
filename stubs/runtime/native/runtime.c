/*
 * Stand-in for the XR glasses runtime's native library, libTalteNexXRRuntime: the device side,
 * which is not rebuilt here. It holds the natives of FxrApi and FFalconXRClient that the SDK
 * calls, FxrApi's device commands and queries that apps call, the runtime package's
 * RemoteLoader.open, and the socket pair and its copies of the ParcelFileDescriptor shadow. Its
 * input is the glasses file (key=value lines, later lines win): InitJNI reads the file that the
 * system property taltenex.glasses names, and LoadConfigFromMemory reads what the provider serves.
 * What MonitorService writes to its socket end (one text line an event) is read on a thread of
 * its own and handed to FxrApi's callbacks of the registered types. Each camera preview runs on
 * a thread and sends generated frames in the requested format and size. Every call is logged
 * under the tag XRRuntime, one line each.
 */
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>
#include <jpeglib.h>

#define MAX_KEYS 256
#define MAX_VALUE 1024
#define MAX_CAMERAS 8
#define MAX_CHANNELS 16

/* FxrConstant.EventCallbackType */
enum { IMU_EVENT, STATE_EVENT, VSYNC_EVENT, FRAME_EVENT };
/* XRCamera.FORMAT and XRCamera.PROPERTY codes */
enum { RGB565 = 0x1002, RGBA32 = 0x1003, TEXTURE_OES = 0x2001, JPEG = 0x3006, YUV420 = 0x3007 };
#define CROP_REGION 0xF001
/* FXRStateEvent codes */
enum { STATE_IMU_ON = 0x3, STATE_IMU_OFF = 0x4, STATE_VOLUME_CHANGED = 0x5, STATE_PANEL_LUMINANCE_CHANGED = 0xc,
       STATE_AUDIO_MODE_CHANGED = 0xd, STATE_DEVICEINFO_RESPONSE_ARRIVED = 0x4000 };

static JavaVM *gVm;
static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static char *gKeys[MAX_KEYS], *gValues[MAX_KEYS];
static int gCount;
static jobject gApi;
static volatile int gCallbacks;

static jclass cLog, cSystem, cBoolean, cString, cFloats, cApi, cDeviceInfo, cPose, cImage, cBuffer, cByteBuffer, cListener;
static jclass cParts[3];
static jmethodID mLogI, mGetProperty, mValueOf, mText, mImuCb, mStateCb, mVsyncCb, mFrameCb, mCreateBuffer, mAllocate,
        mImage1, mImage3, mOnBuffer, mOnTexture, mOnImage, mCloseBuffer;

static void rt_log(JNIEnv *env, const char *fmt, ...) {
    char text[MAX_VALUE];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    jstring tag = (*env)->NewStringUTF(env, "XRRuntime"), msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, cLog, mLogI, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
}

static jlong now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* ---------------------------------------------------------------- glasses file */

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *end = s + strlen(s);
    while (end > s && (end[-1] == ' ' || end[-1] == '\t')) *--end = 0;
    return s;
}

/* Caller holds gLock. */
static void cfg_set(const char *key, const char *value) {
    for (int i = 0; i < gCount; i++) {
        if (strcmp(gKeys[i], key) == 0) {
            free(gValues[i]);
            gValues[i] = strdup(value);
            return;
        }
    }
    if (gCount < MAX_KEYS) {
        gKeys[gCount] = strdup(key);
        gValues[gCount++] = strdup(value);
    }
}

static void cfg_parse(const char *text, size_t length) {
    char *copy = strndup(text, length), *save = NULL;
    pthread_mutex_lock(&gLock);
    for (int i = 0; i < gCount; i++) {
        free(gKeys[i]);
        free(gValues[i]);
    }
    gCount = 0;
    for (char *line = strtok_r(copy, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        char *eq = strchr(line, '=');
        line = trim(line);
        if (*line == '#' || eq == NULL) continue;
        *eq = 0;
        cfg_set(trim(line), trim(eq + 1));
    }
    pthread_mutex_unlock(&gLock);
    free(copy);
}

/* Copies the value of key into value and returns 1, or returns 0 when the file has no such key. */
static int cfg_get(const char *key, char *value) {
    int found = 0;
    pthread_mutex_lock(&gLock);
    for (int i = 0; i < gCount && !found; i++) {
        if (strcmp(gKeys[i], key) == 0) {
            snprintf(value, MAX_VALUE, "%s", gValues[i]);
            found = 1;
        }
    }
    pthread_mutex_unlock(&gLock);
    return found;
}

static void cfg_put(const char *key, const char *value) {
    pthread_mutex_lock(&gLock);
    cfg_set(key, value);
    pthread_mutex_unlock(&gLock);
}

static int cfg_true(const char *key) {
    char value[MAX_VALUE];
    return cfg_get(key, value) && strcmp(value, "true") == 0;
}

/* Reads a list of numbers separated by commas or blanks; -1 when any item is not a number. */
static int parse_floats(const char *text, float *out, int max) {
    int n = 0;
    const char *p = text;
    while (*p) {
        while (*p == ',' || *p == ' ' || *p == '\t') p++;
        if (!*p) break;
        char *end;
        float v = strtof(p, &end);
        if (end == p || (*end && *end != ',' && *end != ' ' && *end != '\t')) return -1;
        if (n < max) out[n] = v;
        n++;
        p = end;
    }
    return n < max ? n : max;
}

static int cfg_floats(const char *key, float *out, int max) {
    char value[MAX_VALUE];
    return cfg_get(key, value) ? parse_floats(value, out, max) : -1;
}

static jfloatArray float_array(JNIEnv *env, const float *values, int n) {
    jfloatArray array = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    return array;
}

/* Stores n numbers under key as a list separated by commas. */
static void cfg_put_floats(const char *key, const float *values, int n) {
    char text[MAX_VALUE];
    int length = 0;
    text[0] = 0;
    for (int i = 0; i < n && length < MAX_VALUE; i++)
        length += snprintf(text + length, MAX_VALUE - length, "%s%g", i ? "," : "", values[i]);
    cfg_put(key, text);
}

/* The first number under key, or -1 when the file has no such key. */
static float cfg_number(const char *key) {
    float value = -1;
    cfg_floats(key, &value, 1);
    return value;
}

/* ---------------------------------------------------------------- device info and pose */

static const struct { const char *name, *sig; } kDeviceFields[] = {
    {"glassesId", "Ljava/lang/String;"}, {"deviceType", "B"}, {"firmwareVersion", "I"},
    {"manufacturer", "Ljava/lang/String;"}, {"dpStatus", "Z"}, {"wakeUp", "Z"}, {"sideBySide", "Z"},
    {"whisper", "Z"}, {"psensorState", "Z"}, {"psensorValid", "Z"}, {"lsensorValid", "Z"},
    {"gsensorValid", "Z"}, {"msensorValid", "Z"}, {"muteMode", "Z"}, {"volume", "I"}, {"maxVolume", "I"},
    {"luminance", "I"}, {"maxLuminance", "I"}, {"frameRate", "I"}, {"supportPanelColorAdjust", "Z"},
};

static const struct { const char *name, *sig, *fields; } kDeviceParts[] = {
    {"time", "Lcom/taltenex/xr/sdk/base/FXRDeviceInfo$TIME;", "year month day"},
    {"fov", "Lcom/taltenex/xr/sdk/base/FXRDeviceInfo$FOV;", "horizontalLeft horizontalRight verticalUp verticalDown"},
    {"panelColorParams", "Lcom/taltenex/xr/sdk/base/FXRDeviceInfo$PANELCOLORPARAMS;",
     "whiteBalanceWx whiteBalanceWy colorGainR colorGainG colorGainB colorEnhancementR colorEnhancementG "
     "colorEnhancementB contrast colorTemperature hue"},
};

/* An FXRDeviceInfo from the glasses file, or NULL when the file says no glasses are there. */
static jobject device_info(JNIEnv *env) {
    if (!cfg_true("GlassesConnected")) return NULL;
    jobject info = (*env)->AllocObject(env, cDeviceInfo);
    char value[MAX_VALUE];
    for (size_t i = 0; i < sizeof kDeviceFields / sizeof kDeviceFields[0]; i++) {
        if (!cfg_get(kDeviceFields[i].name, value)) continue;
        jfieldID f = (*env)->GetFieldID(env, cDeviceInfo, kDeviceFields[i].name, kDeviceFields[i].sig);
        switch (kDeviceFields[i].sig[0]) {
            case 'Z': (*env)->SetBooleanField(env, info, f, strcmp(value, "true") == 0); break;
            case 'B': (*env)->SetByteField(env, info, f, (jbyte) atoi(value)); break;
            case 'I': (*env)->SetIntField(env, info, f, atoi(value)); break;
            default: {
                jstring s = (*env)->NewStringUTF(env, value);
                (*env)->SetObjectField(env, info, f, s);
                (*env)->DeleteLocalRef(env, s);
            }
        }
    }
    for (int i = 0; i < 3; i++) {
        float numbers[16];
        int n = cfg_floats(kDeviceParts[i].name, numbers, 16);
        if (n <= 0) continue;
        jobject part = (*env)->AllocObject(env, cParts[i]);
        char names[MAX_VALUE], *save = NULL;
        snprintf(names, sizeof names, "%s", kDeviceParts[i].fields);
        int k = 0;
        for (char *name = strtok_r(names, " ", &save); name && k < n; name = strtok_r(NULL, " ", &save), k++) {
            if (i == 1)
                (*env)->SetFloatField(env, part, (*env)->GetFieldID(env, cParts[i], name, "F"), numbers[k]);
            else
                (*env)->SetIntField(env, part, (*env)->GetFieldID(env, cParts[i], name, "I"), (jint) numbers[k]);
        }
        (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cDeviceInfo, kDeviceParts[i].name, kDeviceParts[i].sig), part);
        (*env)->DeleteLocalRef(env, part);
    }
    return info;
}

/* Hands a state event to FxrApi while its state listeners are registered. */
static void state_event(JNIEnv *env, int code) {
    if (!(gCallbacks & (1 << STATE_EVENT))) return;
    jobject msg = code == STATE_DEVICEINFO_RESPONSE_ARRIVED ? device_info(env) : NULL;
    (*env)->CallVoidMethod(env, gApi, mStateCb, code, now_ns(), msg);
    if (msg) (*env)->DeleteLocalRef(env, msg);
    check(env);
}

/* An FXRPoseInfo of the quaternion x, y, z, w and then the position. */
static jobject pose_info(JNIEnv *env, const float *pose) {
    jobject info = (*env)->AllocObject(env, cPose);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cPose, "rotation", "[F"), float_array(env, pose, 4));
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cPose, "position", "[F"), float_array(env, pose + 4, 3));
    return info;
}

/* ---------------------------------------------------------------- loading */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    gVm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
#define CLASS(name) (*env)->NewGlobalRef(env, (*env)->FindClass(env, name))
    cLog = CLASS("android/util/Log");
    cSystem = CLASS("java/lang/System");
    cBoolean = CLASS("java/lang/Boolean");
    cString = CLASS("java/lang/String");
    cFloats = CLASS("[F");
    cApi = CLASS("com/taltenex/xr/sdk/FxrApi");
    cDeviceInfo = CLASS("com/taltenex/xr/sdk/base/FXRDeviceInfo");
    cParts[0] = CLASS("com/taltenex/xr/sdk/base/FXRDeviceInfo$TIME");
    cParts[1] = CLASS("com/taltenex/xr/sdk/base/FXRDeviceInfo$FOV");
    cParts[2] = CLASS("com/taltenex/xr/sdk/base/FXRDeviceInfo$PANELCOLORPARAMS");
    cPose = CLASS("com/taltenex/xr/sdk/base/FXRPoseInfo");
    cImage = CLASS("com/taltenex/xr/sdk/base/XRImage");
    cBuffer = CLASS("android/hardware/HardwareBuffer");
    cByteBuffer = CLASS("java/nio/ByteBuffer");
    cListener = CLASS("com/taltenex/xr/sdk/listener/ICameraImageAvailable");
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    mLogI = (*env)->GetStaticMethodID(env, cLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    mGetProperty = (*env)->GetStaticMethodID(env, cSystem, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    mValueOf = (*env)->GetStaticMethodID(env, cBoolean, "valueOf", "(Z)Ljava/lang/Boolean;");
    mText = (*env)->GetStaticMethodID(env, cString, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    mImuCb = (*env)->GetMethodID(env, cApi, "IMUEventCallback", "([F[F[FJ)V");
    mStateCb = (*env)->GetMethodID(env, cApi, "StateEventCallback", "(IJLjava/lang/Object;)V");
    mVsyncCb = (*env)->GetMethodID(env, cApi, "VsyncEventCallback", "()V");
    mFrameCb = (*env)->GetMethodID(env, cApi, "FrameEventCallback", "(Landroid/hardware/HardwareBuffer;JJ)V");
    mCreateBuffer = (*env)->GetStaticMethodID(env, cBuffer, "create", "(IIIIJ)Landroid/hardware/HardwareBuffer;");
    mCloseBuffer = (*env)->GetMethodID(env, cBuffer, "close", "()V");
    mAllocate = (*env)->GetStaticMethodID(env, cByteBuffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    mImage1 = (*env)->GetMethodID(env, cImage, "<init>", "(IILjava/nio/ByteBuffer;II)V");
    mImage3 = (*env)->GetMethodID(env, cImage, "<init>", "(IILjava/nio/ByteBuffer;IILjava/nio/ByteBuffer;IILjava/nio/ByteBuffer;II)V");
    mOnBuffer = (*env)->GetMethodID(env, cListener, "onImageAvailable", "(Landroid/hardware/HardwareBuffer;JII)V");
    mOnTexture = (*env)->GetMethodID(env, cListener, "onImageAvailable", "(IJII)V");
    mOnImage = (*env)->GetMethodID(env, cListener, "onImageAvailable", "(Lcom/taltenex/xr/sdk/base/XRImage;JII)V");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

/* What LocalLoader's Load looks up in a handle to tell a runtime library. */
int fxr_runtime_attach(void) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_taltenex_xr_server_RemoteLoader_open(JNIEnv *env, jclass clazz, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    void *handle = dlopen(file, RTLD_NOW);
    rt_log(env, "RemoteLoader.open %s -> %s", file, handle ? "ok" : dlerror());
    (*env)->ReleaseStringUTFChars(env, path, file);
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jintArray JNICALL Java_com_taltenex_xr_server_ShadowSocketPair_socketPair(JNIEnv *env, jclass clazz) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, fds) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return NULL;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_server_ShadowSocketPair_dupSocket(JNIEnv *env, jclass clazz, jint fd) {
    int copy = dup(fd);
    if (copy < 0)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
    return copy;
}

/* ---------------------------------------------------------------- FxrApi */

/* Reads the glasses file that the system property taltenex.glasses names into file; 0 when it can't. */
static int read_glasses_file(JNIEnv *env, char *file) {
    jstring property = (*env)->NewStringUTF(env, "taltenex.glasses");
    jstring path = (*env)->CallStaticObjectMethod(env, cSystem, mGetProperty, property);
    const char *name = path ? (*env)->GetStringUTFChars(env, path, NULL) : "";
    snprintf(file, MAX_VALUE, "%s", name);
    if (path) (*env)->ReleaseStringUTFChars(env, path, name);
    FILE *in = fopen(file, "rb");
    if (!in) return 0;
    char *text = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&text, &size);
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, in)) > 0) fwrite(chunk, 1, n, out);
    fclose(out);
    fclose(in);
    cfg_parse(text, size);
    free(text);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_taltenex_xr_sdk_FxrApi_InitJNI(JNIEnv *env, jobject thiz, jobject context) {
    char file[MAX_VALUE];
    int found = read_glasses_file(env, file);
    if (gApi) (*env)->DeleteGlobalRef(env, gApi);
    gApi = (*env)->NewGlobalRef(env, thiz);
    rt_log(env, "InitJNI glasses file %s%s", file, found ? "" : " (not found)");
    return found;
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_RegisterCallback(JNIEnv *env, jobject thiz, jint type) {
    gCallbacks |= 1 << type;
    rt_log(env, "RegisterCallback %d", type);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_UnRegisterCallback(JNIEnv *env, jobject thiz, jint type) {
    gCallbacks &= ~(1 << type);
    rt_log(env, "UnRegisterCallback %d", type);
}

/* A Boolean for true or false, a float[] for a list of numbers, else the text; null for no key. */
JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetConfiguration(JNIEnv *env, jobject thiz, jstring jkey) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    char value[MAX_VALUE];
    float numbers[64];
    int n;
    jobject result = NULL;
    if (cfg_get(key, value)) {
        if (strcmp(value, "true") == 0 || strcmp(value, "false") == 0)
            result = (*env)->CallStaticObjectMethod(env, cBoolean, mValueOf, value[0] == 't');
        else if ((n = parse_floats(value, numbers, 64)) > 0)
            result = float_array(env, numbers, n);
        else
            result = (*env)->NewStringUTF(env, value);
    }
    rt_log(env, "GetConfiguration %s -> %s", key, result ? value : "null");
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return result;
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_StopXR(JNIEnv *env, jobject thiz) {
    rt_log(env, "StopXR");
}

/* The glasses show side by side in 3D mode, so the device info reports it from now on. */
JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_SwitchTo3DMode(JNIEnv *env, jobject thiz) {
    cfg_put("sideBySide", "true");
    rt_log(env, "SwitchTo3DMode");
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_EnablePSensorDetect(JNIEnv *env, jobject thiz, jbyte enable) {
    cfg_put("psensorValid", enable ? "true" : "false");
    rt_log(env, "EnablePSensorDetect %d", enable);
}

JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_FetchDeviceInfo(JNIEnv *env, jobject thiz) {
    jobject info = device_info(env);
    rt_log(env, "FetchDeviceInfo -> %s", info ? "glasses" : "null");
    return info;
}

/* The pose the glasses last reported: HeadPose holds the quaternion x, y, z, w, then the position. */
JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetHeadTrackerPose(JNIEnv *env, jobject thiz, jlong timestamp) {
    float pose[7] = {0, 0, 0, 1, 0, 0, 0};
    cfg_floats("HeadPose", pose, 7);
    jobject info = pose_info(env, pose);
    rt_log(env, "GetHeadTrackerPose %lld -> %g %g %g %g", (long long) timestamp, pose[0], pose[1], pose[2], pose[3]);
    return info;
}

/*
 * The 4 corners normalised to the image (u = x / width, v = y / height), then the 4 corners of the
 * square of half size halfsize around their centre, in the same order: top left, top right,
 * bottom right, bottom left.
 */
JNIEXPORT jfloatArray JNICALL Java_com_taltenex_xr_sdk_FxrApi_CornersProjection(JNIEnv *env, jobject thiz,
        jfloatArray jcorners, jfloatArray jresolution, jfloat halfsize) {
    float c[8], res[2], out[16], cx = 0, cy = 0;
    static const int sx[4] = {-1, 1, 1, -1}, sy[4] = {-1, -1, 1, 1};
    (*env)->GetFloatArrayRegion(env, jcorners, 0, 8, c);
    (*env)->GetFloatArrayRegion(env, jresolution, 0, 2, res);
    for (int i = 0; i < 4; i++) {
        out[2 * i] = c[2 * i] / res[0];
        out[2 * i + 1] = c[2 * i + 1] / res[1];
        cx += c[2 * i] / 4;
        cy += c[2 * i + 1] / 4;
    }
    for (int i = 0; i < 4; i++) {
        out[8 + 2 * i] = (cx + sx[i] * halfsize) / res[0];
        out[9 + 2 * i] = (cy + sy[i] * halfsize) / res[1];
    }
    rt_log(env, "CornersProjection %gx%g halfsize %g", res[0], res[1], halfsize);
    return float_array(env, out, 16);
}

/* ---------------------------------------------------------------- device commands and queries */

/* Commands that only the glasses themselves carry out: the stand-in logs them. */
#define LOGGED(name) \
    JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_##name(JNIEnv *env, jobject thiz) { rt_log(env, #name); }
#define LOGGED_BYTE(name) \
    JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_##name(JNIEnv *env, jobject thiz, jbyte value) { \
        rt_log(env, #name " %d", value); \
    }
LOGGED(StartXR)
LOGGED(SaveSettings)
LOGGED(PanelPowerOn)
LOGGED(PanelPowerOff)
LOGGED(PanelPowerSwap)
LOGGED(PanelLuminanceSave)
LOGGED(RebootAndBootloader)
LOGGED_BYTE(DisableWheelKeySideBySide)
LOGGED_BYTE(EnableAudioPersistence)

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_EnableAudio(JNIEnv *env, jobject thiz, jbyte enable, jbyte percentage) {
    rt_log(env, "EnableAudio %d %d", enable, percentage);
}

/* Sets a device info value as the glasses would and tells the state listeners, when code is not 0. */
static void set_device_value(JNIEnv *env, const char *call, const char *key, jbyte value, int code) {
    char text[16];
    snprintf(text, sizeof text, "%d", (unsigned char) value);
    cfg_put(key, text);
    rt_log(env, "%s %s", call, text);
    if (code) state_event(env, code);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_SetAudioVolume(JNIEnv *env, jobject thiz, jbyte volume) {
    set_device_value(env, "SetAudioVolume", "volume", volume, STATE_VOLUME_CHANGED);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_PanelLuminanceSet(JNIEnv *env, jobject thiz, jbyte luminance) {
    set_device_value(env, "PanelLuminanceSet", "luminance", luminance, STATE_PANEL_LUMINANCE_CHANGED);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_PanelFrameRateSet(JNIEnv *env, jobject thiz, jbyte frameRate) {
    set_device_value(env, "PanelFrameRateSet", "frameRate", frameRate, 0);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_SetAudioMode(JNIEnv *env, jobject thiz, jbyte mode) {
    rt_log(env, "SetAudioMode %d", mode);
    state_event(env, STATE_AUDIO_MODE_CHANGED);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_OpenIMU(JNIEnv *env, jobject thiz) {
    rt_log(env, "OpenIMU");
    state_event(env, STATE_IMU_ON);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_CloseIMU(JNIEnv *env, jobject thiz) {
    rt_log(env, "CloseIMU");
    state_event(env, STATE_IMU_OFF);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_SwitchTo2DMode(JNIEnv *env, jobject thiz) {
    cfg_put("sideBySide", "false");
    rt_log(env, "SwitchTo2DMode");
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_SwitchSideBySide(JNIEnv *env, jobject thiz) {
    int sideBySide = !cfg_true("sideBySide");
    cfg_put("sideBySide", sideBySide ? "true" : "false");
    rt_log(env, "SwitchSideBySide -> %s", sideBySide ? "true" : "false");
}

/* Ops 0x01 to 0x0b set that field of panelColorParams, in FXRDeviceInfo.PANELCOLORPARAMS order. */
JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_PanelColorParmsAdjust(JNIEnv *env, jobject thiz, jint op, jbyte value) {
    if (op >= 0x01 && op <= 0x0b) {
        float params[11] = {0};
        int n = cfg_floats("panelColorParams", params, 11);
        params[op - 1] = (unsigned char) value;
        cfg_put_floats("panelColorParams", params, n > op ? n : op);
    }
    rt_log(env, "PanelColorParmsAdjust 0x%x %d", op, value);
}

/* Settings go back to the glasses file's. */
JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_ResetSettings(JNIEnv *env, jobject thiz) {
    char file[MAX_VALUE];
    int found = read_glasses_file(env, file);
    rt_log(env, "ResetSettings %s%s", file, found ? "" : " (not found)");
}

/* Stored so that GetConfiguration gives it back: a float[] as a list of numbers, else its text. */
JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_SetConfiguration(JNIEnv *env, jobject thiz, jstring jkey, jobject value) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (value && (*env)->IsInstanceOf(env, value, cFloats)) {
        float numbers[64];
        int n = (*env)->GetArrayLength(env, value);
        n = n < 64 ? n : 64;
        (*env)->GetFloatArrayRegion(env, value, 0, n, numbers);
        cfg_put_floats(key, numbers, n);
    } else {
        jstring text = (*env)->CallStaticObjectMethod(env, cString, mText, value);
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        cfg_put(key, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    char stored[MAX_VALUE];
    cfg_get(key, stored);
    rt_log(env, "SetConfiguration %s = %s", key, stored);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
}

JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_AcquireDeviceInfoSync(JNIEnv *env, jobject thiz, jint type) {
    jobject info = device_info(env);
    rt_log(env, "AcquireDeviceInfoSync %d -> %s", type, info ? "glasses" : "null");
    return info;
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_AcquireDeviceInfo(JNIEnv *env, jobject thiz) {
    rt_log(env, "AcquireDeviceInfo");
    state_event(env, STATE_DEVICEINFO_RESPONSE_ARRIVED);
}

/* RuntimeState.<type> of the glasses file (FxrConstant.FXRRuntimeStateType), -1 when absent. */
JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_QueryRuntimeState(JNIEnv *env, jobject thiz, jint type) {
    char key[64];
    snprintf(key, sizeof key, "RuntimeState.%d", type);
    jint state = (jint) cfg_number(key);
    rt_log(env, "QueryRuntimeState %d -> %d", type, state);
    return state;
}

/* The head pose's rotation becomes the identity; its position stays. */
JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_RecenterHeadTracker(JNIEnv *env, jobject thiz) {
    float pose[7] = {0, 0, 0, 1, 0, 0, 0};
    cfg_floats("HeadPose", pose, 7);
    pose[0] = pose[1] = pose[2] = 0;
    pose[3] = 1;
    cfg_put_floats("HeadPose", pose, 7);
    rt_log(env, "RecenterHeadTracker");
}

/* The pose under key (quaternion x, y, z, w, then position), or null when the file has none. */
static jobject cfg_pose(JNIEnv *env, const char *call, const char *key) {
    float pose[7] = {0, 0, 0, 1, 0, 0, 0};
    int found = cfg_floats(key, pose, 7) >= 0;
    rt_log(env, "%s -> %s", call, found ? "pose" : "null");
    return found ? pose_info(env, pose) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetHeadTrackerPose9X(JNIEnv *env, jobject thiz) {
    return cfg_pose(env, "GetHeadTrackerPose9X", "HeadPose9X");
}

JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetMobileTrackerPose(JNIEnv *env, jobject thiz) {
    return cfg_pose(env, "GetMobileTrackerPose", "MobilePose");
}

/* A number of the glasses file, -1 when absent. */
static float cfg_logged_number(JNIEnv *env, const char *call, const char *key) {
    float value = cfg_number(key);
    rt_log(env, "%s -> %g", call, value);
    return value;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetHeadTrackerStatus(JNIEnv *env, jobject thiz) {
    return (jint) cfg_logged_number(env, "GetHeadTrackerStatus", "HeadTrackerStatus");
}

JNIEXPORT jfloat JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetNineAxisAzimuth(JNIEnv *env, jobject thiz) {
    return cfg_logged_number(env, "GetNineAxisAzimuth", "NineAxisAzimuth");
}

JNIEXPORT jfloat JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetMagFieldStrength(JNIEnv *env, jobject thiz) {
    return cfg_logged_number(env, "GetMagFieldStrength", "MagFieldStrength");
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetMagSensorAccuracy(JNIEnv *env, jobject thiz) {
    return (jint) cfg_logged_number(env, "GetMagSensorAccuracy", "MagSensorAccuracy");
}

/* Projects num points (x, y, z each) with CameraIntrinsics (fx, fy, cx, cy) to u, v pairs. */
JNIEXPORT jfloatArray JNICALL Java_com_taltenex_xr_sdk_FxrApi_Projection(JNIEnv *env, jobject thiz, jint status,
        jfloatArray jpoints, jint num) {
    float k[4];
    jfloatArray result = NULL;
    rt_log(env, "Projection status %d, %d points", status, num);
    if (cfg_floats("CameraIntrinsics", k, 4) == 4 && num >= 0) {
        float *points = malloc(sizeof(float) * 3 * num + 1), *uv = malloc(sizeof(float) * 2 * num + 1);
        (*env)->GetFloatArrayRegion(env, jpoints, 0, 3 * num, points);
        for (int i = 0; i < num; i++) {
            uv[2 * i] = k[0] * points[3 * i] / points[3 * i + 2] + k[2];
            uv[2 * i + 1] = k[1] * points[3 * i + 1] / points[3 * i + 2] + k[3];
        }
        if (!(*env)->ExceptionCheck(env)) result = float_array(env, uv, 2 * num);
        free(points);
        free(uv);
    }
    return result;
}

/* ---------------------------------------------------------------- cameras */

struct channel {
    jlong id, device;
    int width, height, format, interval_ms, running, picture;
    jobject listener;
    pthread_t thread;
};

static pthread_mutex_t gCameraLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t gCameraStop = PTHREAD_COND_INITIALIZER;
static char gDevices[MAX_CAMERAS][64];
static struct channel *gChannels[MAX_CHANNELS];
static jlong gNextChannel = 1;
/* The deprecated single camera: its device and the latest frame of its preview, YUV420 bytes. */
static jlong gSingleDevice;
static unsigned char *gLatest;
static int gLatestWidth, gLatestHeight, gLatestSize;

static int camera_listed(const char *id) {
    char list[MAX_VALUE], *save = NULL;
    if (!cfg_get("Cameras", list)) return 0;
    for (char *item = strtok_r(list, ", ", &save); item; item = strtok_r(NULL, ", ", &save))
        if (strcmp(item, id) == 0) return 1;
    return 0;
}

static int device_open(jlong handle) {
    return handle > 0 && handle <= MAX_CAMERAS && gDevices[handle - 1][0];
}

static jobject direct_buffer(JNIEnv *env, const unsigned char *data, int size) {
    jobject buffer = (*env)->CallStaticObjectMethod(env, cByteBuffer, mAllocate, size);
    memcpy((*env)->GetDirectBufferAddress(env, buffer), data, size);
    return buffer;
}

static unsigned char *encode_jpeg(const unsigned char *gray, int width, int height, unsigned long *size) {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr err;
    unsigned char *out = NULL;
    cinfo.err = jpeg_std_error(&err);
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, &out, size);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = 1;
    cinfo.in_color_space = JCS_GRAYSCALE;
    jpeg_set_defaults(&cinfo);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = (JSAMPROW) gray + cinfo.next_scanline * width;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    return out;
}

/* One generated YUV420 frame, Y then U then V: a grey ramp that moves with the frame number. */
static unsigned char *yuv_frame(int w, int h, int frame, int *size) {
    int chroma = ((w + 1) / 2) * ((h + 1) / 2);
    unsigned char *yuv = malloc((size_t) w * h + 2 * (size_t) chroma);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) yuv[y * w + x] = (unsigned char) (x + y + frame);
    memset(yuv + (size_t) w * h, 128, 2 * (size_t) chroma);
    *size = w * h + 2 * chroma;
    return yuv;
}

/* One generated frame to the channel's listener; with no listener, the single camera's latest frame. */
static void deliver(JNIEnv *env, struct channel *ch, int frame) {
    int w = ch->width, h = ch->height, cw = (w + 1) / 2, chh = (h + 1) / 2, size;
    jlong timestamp = now_ns();
    if (!ch->listener) {
        unsigned char *yuv = yuv_frame(w, h, frame, &size);
        pthread_mutex_lock(&gCameraLock);
        free(gLatest);
        gLatest = yuv;
        gLatestWidth = w;
        gLatestHeight = h;
        gLatestSize = size;
        pthread_cond_broadcast(&gCameraStop);
        pthread_mutex_unlock(&gCameraLock);
    } else if (ch->format == RGB565 || ch->format == RGBA32) {
        jobject buffer = (*env)->CallStaticObjectMethod(env, cBuffer, mCreateBuffer, w, h,
                ch->format == RGBA32 ? 1 : 4, 1, (jlong) 3 /* USAGE_CPU_READ_OFTEN */);
        if (buffer) {
            (*env)->CallVoidMethod(env, ch->listener, mOnBuffer, buffer, timestamp, w, h);
            check(env);
            (*env)->CallVoidMethod(env, buffer, mCloseBuffer);
        }
        (*env)->DeleteLocalRef(env, buffer);
    } else if (ch->format == TEXTURE_OES) {
        (*env)->CallVoidMethod(env, ch->listener, mOnTexture, (jint) ch->id, timestamp, w, h);
    } else {
        unsigned char *luma = yuv_frame(w, h, frame, &size), *chroma = luma + (size_t) w * h;
        jobject image;
        if (ch->format == JPEG) {
            unsigned long length = 0;
            unsigned char *jpeg = encode_jpeg(luma, w, h, &length);
            jobject plane = direct_buffer(env, jpeg, (int) length);
            image = (*env)->NewObject(env, cImage, mImage1, w, h, plane, (jint) length, w);
            (*env)->DeleteLocalRef(env, plane);
            free(jpeg);
        } else {
            jobject y = direct_buffer(env, luma, w * h), u = direct_buffer(env, chroma, cw * chh),
                    v = direct_buffer(env, chroma + cw * chh, cw * chh);
            image = (*env)->NewObject(env, cImage, mImage3, w, h, y, w * h, w, u, cw * chh, cw, v, cw * chh, cw);
            (*env)->DeleteLocalRef(env, y);
            (*env)->DeleteLocalRef(env, u);
            (*env)->DeleteLocalRef(env, v);
        }
        (*env)->CallVoidMethod(env, ch->listener, mOnImage, image, timestamp, w, h);
        (*env)->DeleteLocalRef(env, image);
        free(luma);
    }
    check(env);
}

static void *channel_main(void *arg) {
    struct channel *ch = arg;
    JNIEnv *env;
    (*gVm)->AttachCurrentThreadAsDaemon(gVm, (void **) &env, NULL);
    if (ch->picture) {
        deliver(env, ch, 0);
        (*env)->DeleteGlobalRef(env, ch->listener);
        free(ch);
    } else {
        for (int frame = 0;; frame++) {
            deliver(env, ch, frame);
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += ch->interval_ms * 1000000L;
            until.tv_sec += until.tv_nsec / 1000000000L;
            until.tv_nsec %= 1000000000L;
            pthread_mutex_lock(&gCameraLock);
            while (ch->running && pthread_cond_timedwait(&gCameraStop, &gCameraLock, &until) != ETIMEDOUT) {}
            int running = ch->running;
            pthread_mutex_unlock(&gCameraLock);
            if (!running) break;
        }
    }
    (*gVm)->DetachCurrentThread(gVm);
    return NULL;
}

/* Starts a preview (or, with picture set, one picture) and returns its id, or 0 when it can't. */
static jlong start_channel(JNIEnv *env, jlong device, int width, int height, int format, int fps,
        jintArray keys, jobjectArray values, jobject listener, int picture) {
    pthread_mutex_lock(&gCameraLock);
    int slot = -1;
    for (int i = 0; i < MAX_CHANNELS && slot < 0 && !picture; i++)
        if (!gChannels[i]) slot = i;
    int ok = device_open(device) && (picture || slot >= 0) && width > 0 && height > 0 &&
            (format == RGB565 || format == RGBA32 || format == TEXTURE_OES || format == JPEG || format == YUV420);
    if (!ok) {
        pthread_mutex_unlock(&gCameraLock);
        return 0;
    }
    struct channel *ch = calloc(1, sizeof *ch);
    ch->id = gNextChannel++;
    ch->device = device;
    ch->width = width;
    ch->height = height;
    ch->format = format;
    ch->interval_ms = fps > 0 ? 1000 / fps : 33;
    ch->picture = picture;
    ch->running = 1;
    ch->listener = (*env)->NewGlobalRef(env, listener);
    for (int i = 0; keys && i < (*env)->GetArrayLength(env, keys); i++) {
        jint key;
        (*env)->GetIntArrayRegion(env, keys, i, 1, &key);
        jlongArray value = (*env)->GetObjectArrayElement(env, values, i);
        if (key == CROP_REGION && value && (*env)->GetArrayLength(env, value) >= 4) {
            jlong crop[4];
            (*env)->GetLongArrayRegion(env, value, 0, 4, crop);
            if (crop[2] > 0 && crop[3] > 0) {
                ch->width = (int) crop[2];
                ch->height = (int) crop[3];
            }
        }
    }
    if (!picture) gChannels[slot] = ch;
    jlong id = ch->id;
    pthread_create(&ch->thread, NULL, channel_main, ch);
    if (picture) pthread_detach(ch->thread);
    pthread_mutex_unlock(&gCameraLock);
    return id;
}

/* Stops the channel with that id, or every channel of the device when id is 0. */
static int stop_channels(JNIEnv *env, jlong device, jlong id) {
    struct channel *stopped[MAX_CHANNELS];
    int n = 0;
    pthread_mutex_lock(&gCameraLock);
    for (int i = 0; i < MAX_CHANNELS; i++) {
        struct channel *ch = gChannels[i];
        if (ch && ch->device == device && (id == 0 || ch->id == id)) {
            ch->running = 0;
            stopped[n++] = ch;
            gChannels[i] = NULL;
        }
    }
    pthread_cond_broadcast(&gCameraStop);
    pthread_mutex_unlock(&gCameraLock);
    for (int i = 0; i < n; i++) {
        pthread_join(stopped[i]->thread, NULL);
        (*env)->DeleteGlobalRef(env, stopped[i]->listener);
        free(stopped[i]);
    }
    return n;
}

JNIEXPORT jobjectArray JNICALL Java_com_taltenex_xr_sdk_FxrApi_getCameraList(JNIEnv *env, jobject thiz) {
    char list[MAX_VALUE], *save = NULL, *ids[MAX_CAMERAS];
    int n = 0;
    if (cfg_get("Cameras", list))
        for (char *item = strtok_r(list, ", ", &save); item && n < MAX_CAMERAS; item = strtok_r(NULL, ", ", &save))
            ids[n++] = item;
    jobjectArray result = (*env)->NewObjectArray(env, n, cString, NULL);
    for (int i = 0; i < n; i++) {
        jstring id = (*env)->NewStringUTF(env, ids[i]);
        (*env)->SetObjectArrayElement(env, result, i, id);
        (*env)->DeleteLocalRef(env, id);
    }
    rt_log(env, "getCameraList -> %d", n);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_taltenex_xr_sdk_FxrApi_getSupportedResolutions(JNIEnv *env, jobject thiz, jstring jid) {
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    char key[128];
    float numbers[64];
    snprintf(key, sizeof key, "Camera.%s.Resolutions", id);
    int n = camera_listed(id) ? cfg_floats(key, numbers, 64) : -1;
    jintArray result = NULL;
    if (n >= 0) {
        jint sizes[64];
        for (int i = 0; i < n; i++) sizes[i] = (jint) numbers[i];
        result = (*env)->NewIntArray(env, n);
        (*env)->SetIntArrayRegion(env, result, 0, n, sizes);
    }
    rt_log(env, "getSupportedResolutions %s -> %d", id, n);
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return result;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_getOrientation(JNIEnv *env, jobject thiz, jstring jid) {
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    char key[128];
    snprintf(key, sizeof key, "Camera.%s.Orientation", id);
    float orientation = camera_listed(id) ? cfg_number(key) : -1;
    rt_log(env, "getOrientation %s -> %d", id, (int) orientation);
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return (jint) orientation;
}

/* Takes a free device slot for a listed camera and returns its handle, or 0 when it can't. */
static jlong open_device(const char *id) {
    jlong handle = 0;
    pthread_mutex_lock(&gCameraLock);
    for (int i = 0; i < MAX_CAMERAS && !handle && camera_listed(id); i++) {
        if (!gDevices[i][0]) {
            snprintf(gDevices[i], sizeof gDevices[i], "%s", id);
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&gCameraLock);
    return handle;
}

JNIEXPORT jlong JNICALL Java_com_taltenex_xr_sdk_FxrApi_openCameraDevice(JNIEnv *env, jobject thiz, jstring jid) {
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    jlong handle = open_device(id);
    rt_log(env, "openCameraDevice %s -> %lld", id, (long long) handle);
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return handle;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_closeCameraDevice(JNIEnv *env, jobject thiz, jlong device) {
    if (!device_open(device)) return -1;
    stop_channels(env, device, 0);
    gDevices[device - 1][0] = 0;
    rt_log(env, "closeCameraDevice %lld", (long long) device);
    return 0;
}

/* The SDK passes the format code in the slot that the declaration calls fps. */
JNIEXPORT jlong JNICALL Java_com_taltenex_xr_sdk_FxrApi_startPreviewChannel(JNIEnv *env, jobject thiz, jlong device,
        jint width, jint height, jint format, jobject listener) {
    jlong id = start_channel(env, device, width, height, format, 0, NULL, NULL, listener, 0);
    rt_log(env, "startPreviewChannel %lld %dx%d format 0x%x -> %lld", (long long) device, width, height, format, (long long) id);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_taltenex_xr_sdk_FxrApi_startPreviewChannelWithParameters(JNIEnv *env, jobject thiz,
        jlong device, jint width, jint height, jint fps, jint format, jintArray keys, jobjectArray values, jlong flags,
        jobject listener) {
    jlong id = start_channel(env, device, width, height, format, fps, keys, values, listener, 0);
    rt_log(env, "startPreviewChannelWithParameters %lld %dx%d %d fps format 0x%x properties %d flags 0x%llx -> %lld",
           (long long) device, width, height, fps, format, keys ? (*env)->GetArrayLength(env, keys) : 0,
           (long long) flags, (long long) id);
    return id;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_stopPreviewChannel(JNIEnv *env, jobject thiz, jlong device, jlong id) {
    int stopped = id != 0 && stop_channels(env, device, id);
    rt_log(env, "stopPreviewChannel %lld %lld -> %d", (long long) device, (long long) id, stopped ? 0 : -1);
    return stopped ? 0 : -1;
}

/* The SDK passes the format code in the slot that the declaration calls jpegQuality. */
JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_takePicture(JNIEnv *env, jobject thiz, jlong device,
        jint width, jint height, jint format, jobject listener) {
    int status = start_channel(env, device, width, height, format, 0, NULL, NULL, listener, 1) ? 0 : -1;
    rt_log(env, "takePicture %lld %dx%d format 0x%x -> %d", (long long) device, width, height, format, status);
    return status;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_sdk_FxrApi_takePictureWithParameters(JNIEnv *env, jobject thiz, jlong device,
        jint width, jint height, jint format, jintArray keys, jobjectArray values, jlong flags, jobject listener) {
    int status = start_channel(env, device, width, height, format, 0, keys, values, listener, 1) ? 0 : -1;
    rt_log(env, "takePictureWithParameters %lld %dx%d format 0x%x flags 0x%llx -> %d", (long long) device, width,
           height, format, (long long) flags, status);
    return status;
}

/* The deprecated single camera: the first camera of Cameras at its first resolution, or its largest. */
static void open_single_camera(JNIEnv *env, const char *call, int largest) {
    char list[MAX_VALUE], key[128], *save = NULL;
    float sizes[64];
    int n = -1, best = 0;
    char *id = cfg_get("Cameras", list) ? strtok_r(list, ", ", &save) : NULL;
    if (id) {
        snprintf(key, sizeof key, "Camera.%s.Resolutions", id);
        n = cfg_floats(key, sizes, 64);
    }
    for (int i = 2; largest && i + 1 < n; i += 2)
        if (sizes[i] * sizes[i + 1] > sizes[best] * sizes[best + 1]) best = i;
    int width = n >= 2 ? (int) sizes[best] : 0, height = n >= 2 ? (int) sizes[best + 1] : 0;
    if (!gSingleDevice && width && (gSingleDevice = open_device(id)) != 0 &&
            !start_channel(env, gSingleDevice, width, height, YUV420, 0, NULL, NULL, NULL, 0)) {
        gDevices[gSingleDevice - 1][0] = 0;
        gSingleDevice = 0;
    }
    rt_log(env, "%s %s %dx%d -> %lld", call, id ? id : "(none)", width, height, (long long) gSingleDevice);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_OpenCamera(JNIEnv *env, jobject thiz) {
    open_single_camera(env, "OpenCamera", 0);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_OpenMaxResCamera(JNIEnv *env, jobject thiz) {
    open_single_camera(env, "OpenMaxResCamera", 1);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_sdk_FxrApi_CloseCamera(JNIEnv *env, jobject thiz) {
    jlong device = gSingleDevice;
    if (device) {
        stop_channels(env, device, 0);
        gDevices[device - 1][0] = 0;
    }
    pthread_mutex_lock(&gCameraLock);
    gSingleDevice = 0;
    free(gLatest);
    gLatest = NULL;
    pthread_mutex_unlock(&gCameraLock);
    rt_log(env, "CloseCamera %lld", (long long) device);
}

/* Waits for the single camera's first frame; 0 when no camera is open. Caller holds gCameraLock. */
static int latest_frame(void) {
    while (gSingleDevice && !gLatest) pthread_cond_wait(&gCameraStop, &gCameraLock);
    return gLatest != NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetLatestFrame(JNIEnv *env, jobject thiz) {
    jbyteArray frame = NULL;
    pthread_mutex_lock(&gCameraLock);
    if (latest_frame()) {
        frame = (*env)->NewByteArray(env, gLatestSize);
        (*env)->SetByteArrayRegion(env, frame, 0, gLatestSize, (const jbyte *) gLatest);
    }
    pthread_mutex_unlock(&gCameraLock);
    rt_log(env, "GetLatestFrame -> %s", frame ? "YUV420" : "null");
    return frame;
}

JNIEXPORT jobject JNICALL Java_com_taltenex_xr_sdk_FxrApi_GetLatestBuffer(JNIEnv *env, jobject thiz) {
    int width = 0, height = 0;
    pthread_mutex_lock(&gCameraLock);
    if (latest_frame()) {
        width = gLatestWidth;
        height = gLatestHeight;
    }
    pthread_mutex_unlock(&gCameraLock);
    jobject buffer = width ? (*env)->CallStaticObjectMethod(env, cBuffer, mCreateBuffer, width, height,
            1 /* RGBA_8888 */, 1, (jlong) 3 /* USAGE_CPU_READ_OFTEN */) : NULL;
    rt_log(env, "GetLatestBuffer -> %dx%d", width, height);
    return buffer;
}

/* ---------------------------------------------------------------- FFalconXRClient */

static int gSocket = -1;
static pthread_t gReader;

/* One line from MonitorService: state CODE | imu ACC GYRO MAG TIME | vsync | frame W H EXPOSURE | pose Q P */
static void dispatch(JNIEnv *env, const char *line) {
    int code, w, h;
    long long t;
    float v[9];
    if (sscanf(line, "state %d", &code) == 1) {
        state_event(env, code);
    } else if (sscanf(line, "imu %f %f %f %f %f %f %f %f %f %lld", v, v + 1, v + 2, v + 3, v + 4, v + 5, v + 6, v + 7,
                      v + 8, &t) == 10) {
        if (gCallbacks & (1 << IMU_EVENT))
            (*env)->CallVoidMethod(env, gApi, mImuCb, float_array(env, v, 3), float_array(env, v + 3, 3),
                                   float_array(env, v + 6, 3), (jlong) t);
    } else if (strcmp(line, "vsync") == 0) {
        if (gCallbacks & (1 << VSYNC_EVENT)) (*env)->CallVoidMethod(env, gApi, mVsyncCb);
    } else if (sscanf(line, "frame %d %d %lld", &w, &h, &t) == 3) {
        if (gCallbacks & (1 << FRAME_EVENT)) {
            jobject buffer = (*env)->CallStaticObjectMethod(env, cBuffer, mCreateBuffer, w, h, 1, 1, (jlong) 3);
            (*env)->CallVoidMethod(env, gApi, mFrameCb, buffer, now_ns(), (jlong) t);
            check(env);
            (*env)->CallVoidMethod(env, buffer, mCloseBuffer);
        }
    } else if (strncmp(line, "pose ", 5) == 0) {
        cfg_put("HeadPose", line + 5);
    }
    check(env);
}

static void *reader_main(void *arg) {
    JNIEnv *env;
    FILE *in = fdopen((int) (intptr_t) arg, "r");
    char line[MAX_VALUE];
    (*gVm)->AttachCurrentThreadAsDaemon(gVm, (void **) &env, NULL);
    while (fgets(line, sizeof line, in)) {
        line[strcspn(line, "\r\n")] = 0;
        rt_log(env, "event %s", line);
        (*env)->PushLocalFrame(env, 16);
        dispatch(env, line);
        (*env)->PopLocalFrame(env, NULL);
    }
    fclose(in);
    (*gVm)->DetachCurrentThread(gVm);
    return NULL;
}

static void release_connection(void) {
    if (gSocket < 0) return;
    shutdown(gSocket, SHUT_RDWR);
    pthread_join(gReader, NULL);
    gSocket = -1;
}

JNIEXPORT jint JNICALL Java_com_taltenex_xr_client_FFalconXRClient_EstablishServiceConnection(JNIEnv *env, jobject thiz, jint fd) {
    release_connection();
    gSocket = fd;
    int status = pthread_create(&gReader, NULL, reader_main, (void *) (intptr_t) fd);
    if (status != 0) gSocket = -1;
    rt_log(env, "EstablishServiceConnection %d -> %d", fd, status);
    return status;
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_ReleaseServiceConnection(JNIEnv *env, jobject thiz) {
    release_connection();
    rt_log(env, "ReleaseServiceConnection");
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_NativeVsync(JNIEnv *env, jobject thiz,
        jlong timestamp, jfloat hz) {
    rt_log(env, "NativeVsync %lld %g Hz", (long long) timestamp, hz);
    if (gCallbacks & (1 << VSYNC_EVENT)) (*env)->CallVoidMethod(env, gApi, mVsyncCb);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_LoadConfigFromMemory(JNIEnv *env, jobject thiz,
        jbyteArray config, jint size) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, config, NULL);
    cfg_parse((const char *) bytes, size);
    (*env)->ReleaseByteArrayElements(env, config, bytes, JNI_ABORT);
    rt_log(env, "LoadConfigFromMemory %d bytes", size);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_SetSurface(JNIEnv *env, jobject thiz,
        jobject surface, jint width, jint height) {
    rt_log(env, "SetSurface %s %dx%d", surface ? "surface" : "null", width, height);
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_SetWindowFocus(JNIEnv *env, jobject thiz, jboolean focus) {
    rt_log(env, "SetWindowFocus %s", focus ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_EnableATW(JNIEnv *env, jobject thiz) {
    rt_log(env, "EnableATW");
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_FFalconXRClient_bindEnvironment(JNIEnv *env, jobject thiz) {
    rt_log(env, "bindEnvironment");
}
