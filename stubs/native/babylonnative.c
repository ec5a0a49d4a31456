/* Stand-in for the engine's native side: receives the text input result and logs it through
   android.util.Log (tag BabylonNative). */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_android_babylonnative_playground_PlaygroundActivity_nativeOnTextInputResult(JNIEnv *env, jobject activity, jstring text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "BabylonNative");
    jstring prefix = (*env)->NewStringUTF(env, "onTextInputResult ");
    jclass string = (*env)->GetObjectClass(env, prefix);
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject message = (*env)->CallObjectMethod(env, prefix, concat, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
}
