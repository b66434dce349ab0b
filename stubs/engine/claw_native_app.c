/*
 * Stand-in for libClawNativeApp.so, the engine behind ClawNativeActivity (see engine.h): every
 * native method of that class, each recording its call and returning a plain value.
 */
#include "engine.h"

ENGINE(void, com_Nornetia_Android_ClawNativeActivity, nativeAccelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{ record(env, "ClawNativeActivity.nativeAccelerometerEvent", "fff", (double)x, (double)y, (double)z); }

ENGINE(void, com_Nornetia_Android_ClawNativeActivity, nativeFinish)(JNIEnv *env, jclass c)
{ record(env, "ClawNativeActivity.nativeFinish", ""); }

ENGINE(void, com_Nornetia_Android_ClawNativeActivity, nativeInitStorage)(JNIEnv *env, jclass c, jstring internal, jstring external)
{ record(env, "ClawNativeActivity.nativeInitStorage", "ss", internal, external); }

ENGINE(void, com_Nornetia_Android_ClawNativeActivity, nativeSetContext)(JNIEnv *env, jclass c, jobject context)
{ record(env, "ClawNativeActivity.nativeSetContext", "o", context); }

ENGINE(jboolean, com_Nornetia_Android_ClawNativeActivity, nativeDownloader)(JNIEnv *env, jclass c, jstring path, jstring rev)
{ record(env, "ClawNativeActivity.nativeDownloader", "ss", path, rev); return folder_exists(env, path); }
