/*
 * Stand-in for the game's native engine (libClawApp.so, libClawNativeApp.so), which can't be had.
 * It implements every native method of the Java classes in the build, returns plain values, and
 * records each call it receives as one line, "Class.method(arg, ...)", appended to the file that
 * the environment variable CLAW_ENGINE_LOG names (standard error when it is unset).
 */
#include <jni.h>

/*
 * Records one call. Each character of types describes one further argument:
 * i int, z boolean, f float, c char, s String, o any object (shown by its class name).
 */
void record(JNIEnv *env, const char *method, const char *types, ...);

/* nativeDownloader's answer: whether the expansion-file folder it is given exists. */
jboolean folder_exists(JNIEnv *env, jstring path);

#define ENGINE(ret, cls, name) JNIEXPORT ret JNICALL Java_##cls##_##name
