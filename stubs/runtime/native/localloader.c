/*
 * Stand-in for the SDK's native client library, libTalteNexXRLocalLoader (LocalLoader's natives),
 * built with the glasses runtime stand-in. Load attaches a runtime library through the handle that
 * the runtime package's RemoteLoader opened, by its fxr_runtime_attach entry; Close releases the
 * handle; ClientVersion reports the version this SDK was built as (FXR_SDK_VERSION, from the
 * build). Each call is logged under the tag XRRuntime, one line each.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>

static void log_call(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "XRRuntime"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jboolean JNICALL Java_com_taltenex_xr_client_LocalLoader_Load(JNIEnv *env, jclass clazz, jlong handle) {
    int (*attach)(void) = (int (*)(void)) dlsym((void *) (intptr_t) handle, "fxr_runtime_attach");
    int ok = attach != NULL && attach() == 0;
    log_call(env, ok ? "LocalLoader.Load -> attached" : "LocalLoader.Load -> not a runtime");
    return (jboolean) ok;
}

JNIEXPORT void JNICALL Java_com_taltenex_xr_client_LocalLoader_Close(JNIEnv *env, jclass clazz, jlong handle) {
    log_call(env, "LocalLoader.Close");
    dlclose((void *) (intptr_t) handle);
}

JNIEXPORT jobject JNICALL Java_com_taltenex_xr_client_LocalLoader_ClientVersion(JNIEnv *env, jclass clazz) {
    jclass version = (*env)->FindClass(env, "com/taltenex/xr/sdk/base/FXRVersion");
    jmethodID init = (*env)->GetMethodID(env, version, "<init>", "(Ljava/lang/String;)V");
    log_call(env, "LocalLoader.ClientVersion -> " FXR_SDK_VERSION);
    return (*env)->NewObject(env, version, init, (*env)->NewStringUTF(env, FXR_SDK_VERSION));
}
