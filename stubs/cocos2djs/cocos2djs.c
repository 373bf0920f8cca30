/*
 * Stand-in for the game's native library libcocos2djs. There is no game engine here: each
 * function logs its name and arguments through android.util.Log and returns true where it
 * returns a boolean. nativeSavePlayData builds the record object that it is asked for.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ACTIVITY(name) Java_org_cocos2dx_javascript_CocosClientActivity_##name

static void logCall(JNIEnv *env, const char *format, ...) {
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2djs"), (*env)->NewStringUTF(env, message));
}

/* Copies a Java string into buffer, or "null". */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size) {
    if (value == NULL) {
        return "null";
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

static const char *flag(jboolean value) {
    return value ? "true" : "false";
}

JNIEXPORT void JNICALL ACTIVITY(nativeBackThread)(JNIEnv *env, jclass cls, jfloat dt) {
    logCall(env, "nativeBackThread(%f)", dt);
}

JNIEXPORT jobject JNICALL ACTIVITY(nativeSavePlayData)(JNIEnv *env, jclass cls, jint t, jstring name) {
    char className[256];
    logCall(env, "nativeSavePlayData(%d, %s)", t, text(env, name, className, sizeof className));
    jclass dataClass = (*env)->FindClass(env, className);
    if (dataClass == NULL) {
        return NULL;
    }
    jobject data = (*env)->NewObject(env, dataClass, (*env)->GetMethodID(env, dataClass, "<init>", "()V"));
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dataClass, "playTime", "I"), t);
    return data;
}

JNIEXPORT void JNICALL ACTIVITY(nativeDismiss)(JNIEnv *env, jobject self) {
    logCall(env, "nativeDismiss()");
}

JNIEXPORT jboolean JNICALL ACTIVITY(nativeMotion)(JNIEnv *env, jobject self) {
    logCall(env, "nativeMotion()");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACTIVITY(nativeNewGame)(JNIEnv *env, jobject self, jint skinID, jint skinVersion, jstring skinUrl, jboolean isDualMotor, jboolean isSuckMotor) {
    char url[512];
    logCall(env, "nativeNewGame(%d, %d, %s, %s, %s)", skinID, skinVersion, text(env, skinUrl, url, sizeof url), flag(isDualMotor), flag(isSuckMotor));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACTIVITY(nativeRemote)(JNIEnv *env, jobject self, jstring skinPath, jint skinID, jint skinVersion, jboolean isUseCache, jboolean isDualMotor, jboolean isSuckMotor, jstring myUrl, jstring opUrl, jint historyLimitSeconds) {
    char path[256], mine[256], other[256];
    logCall(env, "nativeRemote(%s, %d, %d, %s, %s, %s, %s, %s, %d)", text(env, skinPath, path, sizeof path), skinID, skinVersion, flag(isUseCache), flag(isDualMotor), flag(isSuckMotor), text(env, myUrl, mine, sizeof mine), text(env, opUrl, other, sizeof other), historyLimitSeconds);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACTIVITY(nativeReplayGame)(JNIEnv *env, jobject self, jstring jsonStr, jint historyType, jint skinID, jint skinVersion, jstring skinUrl, jboolean isBackEnable) {
    char json[256], url[256];
    logCall(env, "nativeReplayGame(%s, %d, %d, %d, %s, %s)", text(env, jsonStr, json, sizeof json), historyType, skinID, skinVersion, text(env, skinUrl, url, sizeof url), flag(isBackEnable));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ACTIVITY(nativeSensorChange)(JNIEnv *env, jobject self, jboolean isLandscape) {
    logCall(env, "nativeSensorChange(%s)", flag(isLandscape));
}

JNIEXPORT void JNICALL ACTIVITY(nativeSetAcceleration)(JNIEnv *env, jobject self, jstring str) {
    char values[256];
    logCall(env, "nativeSetAcceleration(%s)", text(env, str, values, sizeof values));
}

JNIEXPORT jboolean JNICALL ACTIVITY(nativeStageShow)(JNIEnv *env, jobject self) {
    logCall(env, "nativeStageShow()");
    return JNI_TRUE;
}
