/* Stand-in for the native crash library libbreakpad.so: keeps what com.uc.crashsdk.JNIBridge gives it. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "com_uc_crashsdk_JNIBridge.h"

struct entry {
    char *key;
    char *value;
    int flags;
    struct entry *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct entry *headers;   /* header lines, in the order their keys were first added */
static struct entry *callbacks; /* log types: flags 1 native, 2 unexpected */
static struct entry *threads;   /* names of the threads registered for native logs */
static int last_exit_native, last_exit_background, last_exit_unexpected;
static int foreground;

static char *copy(JNIEnv *env, jstring s) {
    const char *chars;
    char *ret;
    if (s == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    ret = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return ret;
}

/* The entry of that key in the list; a new one at its end when missing. Takes the key. */
static struct entry *find(struct entry **list, char *key) {
    struct entry **p;
    for (p = list; *p != NULL; p = &(*p)->next) {
        if (key != NULL && (*p)->key != NULL && strcmp((*p)->key, key) == 0) {
            free(key);
            return *p;
        }
    }
    *p = calloc(1, sizeof(struct entry));
    (*p)->key = key;
    return *p;
}

JNIEXPORT void JNICALL Java_com_uc_crashsdk_JNIBridge_nativeAddHeaderInfo(JNIEnv *env, jclass cls, jstring key, jstring value) {
    struct entry *e;
    pthread_mutex_lock(&lock);
    e = find(&headers, copy(env, key));
    free(e->value);
    e->value = copy(env, value);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_uc_crashsdk_JNIBridge_nativeAddCallbackInfo(JNIEnv *env, jclass cls, jstring name, jboolean isNative, jboolean isUnexp) {
    pthread_mutex_lock(&lock);
    find(&callbacks, copy(env, name))->flags = (isNative ? 1 : 0) | (isUnexp ? 2 : 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_uc_crashsdk_JNIBridge_nativeSetLastExitState(JNIEnv *env, jclass cls, jboolean lastExitNative, jboolean lastExitBackground, jboolean lastExitUnexpected) {
    pthread_mutex_lock(&lock);
    last_exit_native = lastExitNative;
    last_exit_background = lastExitBackground;
    last_exit_unexpected = lastExitUnexpected;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_uc_crashsdk_JNIBridge_nativeSetForeground(JNIEnv *env, jclass cls, jboolean fore) {
    pthread_mutex_lock(&lock);
    foreground = fore;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_uc_crashsdk_JNIBridge_nativeRegisterThread(JNIEnv *env, jclass cls, jstring name) {
    pthread_mutex_lock(&lock);
    find(&threads, copy(env, name));
    pthread_mutex_unlock(&lock);
}
