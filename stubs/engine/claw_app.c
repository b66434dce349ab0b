/*
 * Stand-in for libClawApp.so, the game engine behind ClawActivity (see engine.h): every native
 * method of the classes it serves, each recording its call and returning a plain value.
 */
#include "engine.h"

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeAddOfferWallHints)(JNIEnv *env, jclass c, jint hints)
{ record(env, "ClawActivity.nativeAddOfferWallHints", "i", hints); }

ENGINE(jint, com_Nornetia_Android_ClawActivity, nativeCreate)(JNIEnv *env, jclass c)
{ record(env, "ClawActivity.nativeCreate", ""); return 0; }

ENGINE(jint, com_Nornetia_Android_ClawActivity, nativeGetZBufferFlag)(JNIEnv *env, jclass c)
{ record(env, "ClawActivity.nativeGetZBufferFlag", ""); return 0; }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeSetContext)(JNIEnv *env, jclass c, jobject activity)
{ record(env, "ClawActivity.nativeSetContext", "o", activity); }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeSetHasMNG)(JNIEnv *env, jclass c, jboolean has)
{ record(env, "ClawActivity.nativeSetHasMNG", "z", has); }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeSetBuildType)(JNIEnv *env, jclass c, jint type)
{ record(env, "ClawActivity.nativeSetBuildType", "i", type); }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeSetDisableShop)(JNIEnv *env, jclass c, jboolean disable)
{ record(env, "ClawActivity.nativeSetDisableShop", "z", disable); }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeSetDisableGree)(JNIEnv *env, jclass c, jboolean disable)
{ record(env, "ClawActivity.nativeSetDisableGree", "z", disable); }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeSetDisableGooglePlus)(JNIEnv *env, jclass c, jboolean disable)
{ record(env, "ClawActivity.nativeSetDisableGooglePlus", "z", disable); }

ENGINE(jboolean, com_Nornetia_Android_ClawActivity, nativeDownloader)(JNIEnv *env, jclass c, jstring path, jstring obb)
{ record(env, "ClawActivity.nativeDownloader", "ss", path, obb); return folder_exists(env, path); }

ENGINE(void, com_Nornetia_Android_ClawActivity, nativeFinish)(JNIEnv *env, jclass c)
{ record(env, "ClawActivity.nativeFinish", ""); }

ENGINE(void, com_Nornetia_Android_ClawActivityCommon, nativeFillAndroidFD)(JNIEnv *env, jclass c, jobject fd, jint offset, jint length)
{ record(env, "ClawActivityCommon.nativeFillAndroidFD", "oii", fd, offset, length); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeInit)(JNIEnv *env, jclass c, jstring internal, jstring external, jint w, jint h)
{ record(env, "ClawRenderer.nativeInit", "ssii", internal, external, w, h); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h)
{ record(env, "ClawRenderer.nativeResize", "ii", w, h); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeRender)(JNIEnv *env, jclass c)
{ record(env, "ClawRenderer.nativeRender", ""); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeRestoreGL)(JNIEnv *env, jclass c)
{ record(env, "ClawRenderer.nativeRestoreGL", ""); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeRedraw)(JNIEnv *env, jclass c)
{ record(env, "ClawRenderer.nativeRedraw", ""); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeStylusEvent)(JNIEnv *env, jclass c, jint event, jint x, jint y, jint button)
{ record(env, "ClawRenderer.nativeStylusEvent", "iiii", event, x, y, button); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeAccelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{ record(env, "ClawRenderer.nativeAccelerometerEvent", "fff", (double)x, (double)y, (double)z); }

ENGINE(void, com_Nornetia_Android_ClawRenderer, nativeKeyEvent)(JNIEnv *env, jclass c, jint event, jint code)
{ record(env, "ClawRenderer.nativeKeyEvent", "ii", event, code); }

ENGINE(void, com_zenlelor_iap_IAPManagerGame, nativeOnInAppPurchaseCompleteResponseIAPManager)(JNIEnv *env, jclass c, jstring id, jint result)
{ record(env, "IAPManagerGame.nativeOnInAppPurchaseCompleteResponseIAPManager", "si", id, result); }

ENGINE(void, com_zenlelor_iap_IAPManagerGame, deleteIAPList)(JNIEnv *env, jclass c)
{ record(env, "IAPManagerGame.deleteIAPList", ""); }

ENGINE(jstring, com_norlania_inapp_ToastNotifier, nativeGetIABNotification)(JNIEnv *env, jclass c, jint id)
{ record(env, "ToastNotifier.nativeGetIABNotification", "i", id); return (*env)->NewStringUTF(env, ""); }

ENGINE(void, com_norlania_AndroidPhoneListener, nativeOnCallRinging)(JNIEnv *env, jclass c)
{ record(env, "AndroidPhoneListener.nativeOnCallRinging", ""); }

ENGINE(void, com_norlania_AndroidTwitter, OnTwitterLogin)(JNIEnv *env, jclass c, jboolean result)
{ record(env, "AndroidTwitter.OnTwitterLogin", "z", result); }

ENGINE(void, com_norlania_AndroidTwitter, OnTwitterLogout)(JNIEnv *env, jclass c, jboolean result)
{ record(env, "AndroidTwitter.OnTwitterLogout", "z", result); }

ENGINE(void, com_norlania_AndroidKeyboardView, OnKeyboardSpecialKeyCode)(JNIEnv *env, jclass c, jint code)
{ record(env, "AndroidKeyboardView.OnKeyboardSpecialKeyCode", "i", code); }

ENGINE(void, com_norlania_AndroidKeyboardView, OnKeyboardCharacter)(JNIEnv *env, jclass c, jchar character)
{ record(env, "AndroidKeyboardView.OnKeyboardCharacter", "c", character); }
