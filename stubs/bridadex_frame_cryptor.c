/*
 * Stand-in for the native frame cryptor library (built on libwebrtc's frame encryption, which
 * cannot be had here). Each call makes a native cryptor context holding a copy of the key, its id,
 * the audio flag and the direction, and returns its address as the handle; no frames pass here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int encrypt;
    jint key_id;
    jboolean audio;
    jsize key_length;
    jbyte key[];
} frame_cryptor;

static jlong create_cryptor(JNIEnv *env, jbyteArray key, jint key_id, jboolean audio, int encrypt) {
    if (key == NULL) return 0;
    jsize length = (*env)->GetArrayLength(env, key);
    frame_cryptor *cryptor = malloc(sizeof(frame_cryptor) + (size_t) length);
    if (cryptor == NULL) return 0;
    cryptor->encrypt = encrypt;
    cryptor->key_id = key_id;
    cryptor->audio = audio;
    cryptor->key_length = length;
    (*env)->GetByteArrayRegion(env, key, 0, length, cryptor->key);
    return (jlong) (intptr_t) cryptor;
}

JNIEXPORT jlong JNICALL Java_me_bridadex_app_BridadexFrameCryptorModule_nativeCreateEncryptor(
        JNIEnv *env, jobject module, jbyteArray key, jint key_id, jboolean audio) {
    return create_cryptor(env, key, key_id, audio, 1);
}

JNIEXPORT jlong JNICALL Java_me_bridadex_app_BridadexFrameCryptorModule_nativeCreateDecryptor(
        JNIEnv *env, jobject module, jbyteArray key, jint key_id, jboolean audio) {
    return create_cryptor(env, key, key_id, audio, 0);
}
