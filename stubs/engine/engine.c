/* The engine stand-in's call recorder (see engine.h). */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include "engine.h"

static void put_object(JNIEnv *env, FILE *out, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jclass cls_class = (*env)->GetObjectClass(env, cls);
	jmethodID get_name = (*env)->GetMethodID(env, cls_class, "getName", "()Ljava/lang/String;");
	jstring name = (jstring)(*env)->CallObjectMethod(env, cls, get_name);
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	fputs(chars, out);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

void record(JNIEnv *env, const char *method, const char *types, ...)
{
	const char *path = getenv("CLAW_ENGINE_LOG");
	FILE *out = path ? fopen(path, "a") : stderr;
	va_list args;
	const char *t;

	if (out == NULL)
		return;
	fprintf(out, "%s(", method);
	va_start(args, types);
	for (t = types; *t; t++) {
		if (t != types)
			fputs(", ", out);
		switch (*t) {
		case 'i': fprintf(out, "%d", va_arg(args, int)); break;
		case 'z': fputs(va_arg(args, int) ? "true" : "false", out); break;
		case 'f': fprintf(out, "%g", va_arg(args, double)); break;
		case 'c': fprintf(out, "'%c'", (char)va_arg(args, int)); break;
		case 's': {
			jstring s = va_arg(args, jstring);
			if (s == NULL) {
				fputs("null", out);
			} else {
				const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
				fprintf(out, "\"%s\"", chars);
				(*env)->ReleaseStringUTFChars(env, s, chars);
			}
			break;
		}
		case 'o': {
			jobject o = va_arg(args, jobject);
			if (o == NULL)
				fputs("null", out);
			else
				put_object(env, out, o);
			break;
		}
		}
	}
	va_end(args);
	fputs(")\n", out);
	if (out != stderr)
		fclose(out);
	else
		fflush(out);
}

#include <sys/stat.h>

jboolean folder_exists(JNIEnv *env, jstring path)
{
	struct stat st;
	const char *chars;
	jboolean exists;

	if (path == NULL)
		return JNI_FALSE;
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	exists = stat(chars, &st) == 0 && S_ISDIR(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	return exists;
}
