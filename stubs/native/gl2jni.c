/*
 * Stand-in for the game's native engine, libgl2jni. It draws nothing and plays nothing:
 * each native method of com.calvotor.CrazyTaxi.GL2JNILib prints one line through
 * System.out, so that the start and the tests see what the engine was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(name) Java_com_calvotor_CrazyTaxi_GL2JNILib_##name

static void say(JNIEnv *env, const char *fmt, ...) {
	char line[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass c, jint width, jint height) { say(env, "engine: init(%d, %d)", width, height); }
JNIEXPORT void JNICALL FN(step)(JNIEnv *env, jclass c) { say(env, "engine: step()"); }
JNIEXPORT void JNICALL FN(exit)(JNIEnv *env, jclass c) { say(env, "engine: exit()"); }
JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass c) { say(env, "engine: resume()"); }
JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jclass c) { say(env, "engine: pause()"); }
JNIEXPORT void JNICALL FN(assetmanager)(JNIEnv *env, jclass c, jobject mgr) { say(env, "engine: assetmanager()"); }

JNIEXPORT void JNICALL FN(onTouchEvent)(JNIEnv *env, jclass c, jint action, jint count,
		jintArray ids, jfloatArray xs, jfloatArray ys) {
	char points[900] = "";
	int used = 0;
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
	for (int i = 0; i < count && used < (int) sizeof points - 40; i++)
		used += snprintf(points + used, sizeof points - used, " [%d %.1f %.1f]", id[i], x[i], y[i]);
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
	say(env, "engine: onTouchEvent(%d, %d)%s", action, count, points);
}

JNIEXPORT void JNICALL FN(onJoyButton)(JNIEnv *env, jclass c, jint button, jboolean pressed, jboolean nativeJoystickOn) {
	say(env, "engine: onJoyButton(%d, %s, %s)", button, pressed ? "true" : "false", nativeJoystickOn ? "true" : "false");
}
JNIEXPORT void JNICALL FN(onJoystickActive)(JNIEnv *env, jclass c, jboolean active) {
	say(env, "engine: onJoystickActive(%s)", active ? "true" : "false");
}
JNIEXPORT void JNICALL FN(onSensorEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
	say(env, "engine: onSensorEvent(%.3f, %.3f, %.3f)", x, y, z);
}
JNIEXPORT void JNICALL FN(onBackButton)(JNIEnv *env, jclass c, jint button) { say(env, "engine: onBackButton(%d)", button); }
JNIEXPORT void JNICALL FN(onFocusChanged)(JNIEnv *env, jclass c, jboolean focus) {
	say(env, "engine: onFocusChanged(%s)", focus ? "true" : "false");
}
JNIEXPORT void JNICALL FN(onCharged)(JNIEnv *env, jclass c, jint status, jint level) {
	say(env, "engine: onCharged(%d, %d)", status, level);
}
JNIEXPORT jint JNICALL FN(getAreaVer)(JNIEnv *env, jclass c) {
	say(env, "engine: getAreaVer() = 0");
	return 0;
}
JNIEXPORT void JNICALL FN(onDownloadFinished)(JNIEnv *env, jclass c, jint result, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	say(env, "engine: onDownloadFinished(%d, %s)", result, p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}
JNIEXPORT jstring JNICALL FN(getNotification)(JNIEnv *env, jclass c, jint id) {
	char text[32];
	snprintf(text, sizeof text, "notification %d", id);
	say(env, "engine: getNotification(%d)", id);
	return (*env)->NewStringUTF(env, text);
}
