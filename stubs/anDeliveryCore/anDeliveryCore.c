/*
 * Stands in for the native library anDeliveryCore: the JNI functions of
 * com.elvavia.adeliverycore.JNICore that the app calls. Each forwards to the static method of the
 * same name of com.elvavia.adeliverycore.stub.DeliveryCore (java/ beside this file, found through
 * JNICore's class loader), which does the work; getGlobalContext asks ActivityThread for the
 * Application.
 */
#include <jni.h>

#define CORE "com/elvavia/adeliverycore/stub/DeliveryCore"
#define JNICORE(type, name) JNIEXPORT type JNICALL Java_com_elvavia_adeliverycore_JNICore_##name

/* The static method of DeliveryCore, NULL (with a Java exception pending) if it can't be found. */
static jmethodID core(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, CORE);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* Calls DeliveryCore.<name> with the arguments given; fallback when it can't be found. */
#define FORWARD(call, fallback, name, sig, ...) \
    jclass cls; \
    jmethodID id = core(env, &cls, name, sig); \
    return id ? (*env)->call(env, cls, id, __VA_ARGS__) : fallback;

#define FORWARD_VOID(name, sig, ...) \
    jclass cls; \
    jmethodID id = core(env, &cls, name, sig); \
    if (id) (*env)->CallStaticVoidMethod(env, cls, id, __VA_ARGS__);

JNICORE(jobject, getGlobalContext)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "android/app/ActivityThread");
    jmethodID id = cls ? (*env)->GetStaticMethodID(env, cls, "currentApplication", "()Landroid/app/Application;") : NULL;
    return id ? (*env)->CallStaticObjectMethod(env, cls, id) : NULL;
}

JNICORE(jbyteArray, generateDeviceSignature)(JNIEnv *env, jobject self, jstring deviceId) {
    FORWARD(CallStaticObjectMethod, NULL, "generateDeviceSignature", "(Ljava/lang/String;)[B", deviceId)
}

JNICORE(jbyteArray, encryptJdly)(JNIEnv *env, jobject self, jstring content) {
    FORWARD(CallStaticObjectMethod, NULL, "encryptJdly", "(Ljava/lang/String;)[B", content)
}

JNICORE(jbyteArray, fileMd5)(JNIEnv *env, jobject self, jstring path) {
    FORWARD(CallStaticObjectMethod, NULL, "fileMd5", "(Ljava/lang/String;)[B", path)
}

JNICORE(jint, getScramblingVersion)(JNIEnv *env, jobject self, jstring path) {
    FORWARD(CallStaticIntMethod, 0, "getScramblingVersion", "(Ljava/lang/String;)I", path)
}

JNICORE(jboolean, applyDRMblock)(JNIEnv *env, jobject self, jstring path, jbyteArray block, jint length,
                                jobjectArray machineIds, jstring tmpPath) {
    FORWARD(CallStaticBooleanMethod, JNI_FALSE, "applyDRMblock",
            "(Ljava/lang/String;[BI[Ljava/lang/String;Ljava/lang/String;)Z", path, block, length, machineIds, tmpPath)
}

JNICORE(jlong, openArchive)(JNIEnv *env, jobject self, jstring path, jint openType) {
    FORWARD(CallStaticLongMethod, 0, "openArchive", "(Ljava/lang/String;I)J", path, openType)
}

JNICORE(jint, openResult)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticIntMethod, -2, "openResult", "(J)I", handle)
}

JNICORE(void, closeArchive)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD_VOID("closeArchive", "(J)V", handle)
}

JNICORE(jbyteArray, getUid)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticObjectMethod, NULL, "getUid", "(J)[B", handle)
}

JNICORE(jint, getSummary)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticIntMethod, 0, "getSummary", "(J)I", handle)
}

JNICORE(jboolean, getIsLeftToRight)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticBooleanMethod, JNI_TRUE, "getIsLeftToRight", "(J)Z", handle)
}

JNICORE(jbyteArray, getPassword)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticObjectMethod, NULL, "getPassword", "(J)[B", handle)
}

JNICORE(jboolean, isUncrypt)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticBooleanMethod, JNI_FALSE, "isUncrypt", "(J)Z", handle)
}

JNICORE(jint, getFileSize)(JNIEnv *env, jobject self, jlong handle) {
    FORWARD(CallStaticIntMethod, 0, "getFileSize", "(J)I", handle)
}

JNICORE(jbyteArray, getFileReadBlock)(JNIEnv *env, jobject self, jlong handle, jint offset, jint size) {
    FORWARD(CallStaticObjectMethod, NULL, "getFileReadBlock", "(JII)[B", handle, offset, size)
}

JNICORE(jbyteArray, getThumbNail)(JNIEnv *env, jobject self, jlong handle, jint pageIndex) {
    FORWARD(CallStaticObjectMethod, NULL, "getThumbNail", "(JI)[B", handle, pageIndex)
}

JNICORE(jbyteArray, getFile)(JNIEnv *env, jobject self, jlong handle, jstring name) {
    FORWARD(CallStaticObjectMethod, NULL, "getFile", "(JLjava/lang/String;)[B", handle, name)
}

JNICORE(jlong, getZipSubFile)(JNIEnv *env, jobject self, jlong handle, jstring name) {
    FORWARD(CallStaticLongMethod, 0, "getZipSubFile", "(JLjava/lang/String;)J", handle, name)
}

JNICORE(jint, zipSubFileOpen)(JNIEnv *env, jobject self, jlong subHandle) {
    FORWARD(CallStaticIntMethod, -1, "zipSubFileOpen", "(J)I", subHandle)
}

JNICORE(jint, zipSubFileGetFileIndex)(JNIEnv *env, jobject self, jlong subHandle, jstring path) {
    FORWARD(CallStaticIntMethod, -1, "zipSubFileGetFileIndex", "(JLjava/lang/String;)I", subHandle, path)
}

JNICORE(jbyteArray, zipSubFileReadFile)(JNIEnv *env, jobject self, jlong subHandle, jint index) {
    FORWARD(CallStaticObjectMethod, NULL, "zipSubFileReadFile", "(JI)[B", subHandle, index)
}

JNICORE(void, subFileClose)(JNIEnv *env, jobject self, jlong subHandle) {
    FORWARD_VOID("subFileClose", "(J)V", subHandle)
}

JNICORE(jint, releaseSubFile)(JNIEnv *env, jobject self, jlong subHandle) {
    FORWARD(CallStaticIntMethod, -1, "releaseSubFile", "(J)I", subHandle)
}
