/*
 * Stand-in for libgame, the native game engine, which is not rebuilt here. It answers only
 * Net.cancelled() with its cancel flag, which nothing sets (the player never cancels here).
 */
#include <jni.h>

static volatile int cancel;

JNIEXPORT jboolean JNICALL Java_io_github_quatenia_mvp2005_Net_cancelled(JNIEnv *env, jclass net) {
    return cancel ? JNI_TRUE : JNI_FALSE;
}
