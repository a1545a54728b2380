/*
 * Stand-in for libprivania, the native engine, which is not part of this repository.
 * It implements the native methods of PrivaNiaActivity and PrivaNiaWallpaper and only records
 * each call, in order, as one line: the method's name, then its arguments, tab-separated
 * (strings as given, numbers and booleans as Java prints them, null as "null", byte arrays as
 * lowercase hex, any other object as its class name). com.privania.stubs.Engine.received()
 * returns the lines recorded since its last call and forgets them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **lines;
static int count, capacity;

typedef struct {
    char *text;
    size_t length, capacity;
} Line;

static void append(Line *line, const char *text, size_t length) {
    if (line->length + length + 1 > line->capacity) {
        line->capacity = (line->length + length + 1) * 2;
        line->text = realloc(line->text, line->capacity);
    }
    memcpy(line->text + line->length, text, length);
    line->length += length;
    line->text[line->length] = 0;
}

static void appendText(Line *line, const char *text) {
    append(line, text, strlen(text));
}

/* Java's own text for a value: String.valueOf(float) or obj.getClass().getName(). */
static void appendJavaString(JNIEnv *env, Line *line, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    appendText(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    (*env)->DeleteLocalRef(env, value);
}

static void appendFloat(JNIEnv *env, Line *line, jfloat value) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(F)Ljava/lang/String;");
    appendJavaString(env, line, (*env)->CallStaticObjectMethod(env, string, valueOf, value));
    (*env)->DeleteLocalRef(env, string);
}

static void appendClassName(JNIEnv *env, Line *line, jobject value) {
    jclass type = (*env)->GetObjectClass(env, value);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    appendJavaString(env, line, (*env)->CallObjectMethod(env, type, getName));
    (*env)->DeleteLocalRef(env, classClass);
    (*env)->DeleteLocalRef(env, type);
}

/* kinds: i int, z boolean, f float, s String, b byte[], o any other object. */
static void record(JNIEnv *env, const char *name, const char *kinds, ...) {
    Line line = {0};
    char number[32];
    va_list arguments;
    appendText(&line, name);
    va_start(arguments, kinds);
    for (const char *kind = kinds; *kind; kind++) {
        appendText(&line, "\t");
        if (*kind == 'i') {
            snprintf(number, sizeof number, "%d", va_arg(arguments, int));
            appendText(&line, number);
        } else if (*kind == 'z') {
            appendText(&line, va_arg(arguments, int) ? "true" : "false");
        } else if (*kind == 'f') {
            appendFloat(env, &line, (jfloat) va_arg(arguments, double));
        } else {
            jobject value = va_arg(arguments, jobject);
            if (value == NULL) {
                appendText(&line, "null");
            } else if (*kind == 's') {
                const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
                appendText(&line, chars);
                (*env)->ReleaseStringUTFChars(env, value, chars);
            } else if (*kind == 'b') {
                jsize length = (*env)->GetArrayLength(env, value);
                jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
                for (jsize i = 0; i < length; i++) {
                    snprintf(number, sizeof number, "%02x", (unsigned char) bytes[i]);
                    appendText(&line, number);
                }
                (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
            } else {
                appendClassName(env, &line, value);
            }
        }
    }
    va_end(arguments);
    pthread_mutex_lock(&lock);
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 64;
        lines = realloc(lines, capacity * sizeof *lines);
    }
    lines[count++] = line.text;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL Java_com_privania_stubs_Engine_received(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        jstring text = (*env)->NewStringUTF(env, lines[i]);
        (*env)->SetObjectArrayElement(env, result, i, text);
        (*env)->DeleteLocalRef(env, text);
        free(lines[i]);
    }
    count = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

#define ACTIVITY(name) JNIEXPORT void JNICALL Java_com_privania_player_PrivaNiaActivity_##name
#define WALLPAPER(name) JNIEXPORT void JNICALL Java_com_privania_player_PrivaNiaWallpaper_##name

ACTIVITY(nativeOnKey)(JNIEnv *env, jclass type, jint keyCode) {
    record(env, "nativeOnKey", "i", keyCode);
}
ACTIVITY(nativeOnText)(JNIEnv *env, jclass type, jint codepoint) {
    record(env, "nativeOnText", "i", codepoint);
}
ACTIVITY(nativeOnKeyboardText)(JNIEnv *env, jclass type, jstring text) {
    record(env, "nativeOnKeyboardText", "s", text);
}
ACTIVITY(nativeOnKeyboardClosed)(JNIEnv *env, jclass type) {
    record(env, "nativeOnKeyboardClosed", "");
}
ACTIVITY(nativeOnGoogleAccount)(JNIEnv *env, jclass type, jstring account, jstring failure) {
    record(env, "nativeOnGoogleAccount", "ss", account, failure);
}
ACTIVITY(nativeOnGoogleToken)(JNIEnv *env, jclass type, jstring token, jstring failure) {
    record(env, "nativeOnGoogleToken", "ss", token, failure);
}
ACTIVITY(nativeOnOpenGame)(JNIEnv *env, jclass type, jstring uri) {
    record(env, "nativeOnOpenGame", "s", uri);
}
ACTIVITY(nativeOnLaunchDocument)(JNIEnv *env, jclass type, jstring uri) {
    record(env, "nativeOnLaunchDocument", "s", uri);
}
ACTIVITY(nativeOnOpenDocument)(JNIEnv *env, jclass type, jstring uri, jbyteArray data) {
    record(env, "nativeOnOpenDocument", "sb", uri, data);
}
ACTIVITY(nativeOnSaveDocument)(JNIEnv *env, jclass type, jboolean ok, jstring uri) {
    record(env, "nativeOnSaveDocument", "zs", (int) ok, uri);
}
ACTIVITY(nativeOnGamesFolder)(JNIEnv *env, jclass type, jstring json) {
    record(env, "nativeOnGamesFolder", "s", json);
}
ACTIVITY(nativeOnJavaCrash)(JNIEnv *env, jclass type, jstring privateRoot, jstring reason, jstring stack) {
    record(env, "nativeOnJavaCrash", "sss", privateRoot, reason, stack);
}

WALLPAPER(nativeCreate)(JNIEnv *env, jclass type, jobject host, jobject assets, jstring files,
                        jstring external, jstring wallpaper, jint sdk, jint screensaver) {
    record(env, "nativeCreate", "oosssii", host, assets, files, external, wallpaper, sdk, screensaver);
}
WALLPAPER(nativeDestroy)(JNIEnv *env, jclass type) {
    record(env, "nativeDestroy", "");
}
WALLPAPER(nativeSurface)(JNIEnv *env, jclass type, jobject surface) {
    record(env, "nativeSurface", "o", surface);
}
WALLPAPER(nativeSurfaceChanged)(JNIEnv *env, jclass type) {
    record(env, "nativeSurfaceChanged", "");
}
WALLPAPER(nativeVisible)(JNIEnv *env, jclass type, jboolean visible) {
    record(env, "nativeVisible", "z", (int) visible);
}
WALLPAPER(nativeOpenMovie)(JNIEnv *env, jclass type, jstring path) {
    record(env, "nativeOpenMovie", "s", path);
}
WALLPAPER(nativeOffset)(JNIEnv *env, jclass type, jfloat offset) {
    record(env, "nativeOffset", "f", (double) offset);
}
WALLPAPER(nativePointer)(JNIEnv *env, jclass type, jboolean isDown, jfloat x, jfloat y) {
    record(env, "nativePointer", "zff", (int) isDown, (double) x, (double) y);
}
