/*
 * Stand-in for the native library "lame" of tools/Lame: its init/encode/flush/close handed to
 * libmp3lame. The Java side is static, so one encoder is kept in a static.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame;

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_tools_Lame_init(JNIEnv *env, jclass cls, jint inSamplerate,
                                                                    jint inChannel, jint outSamplerate,
                                                                    jint outBitrate, jint quality)
{
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSamplerate);
    lame_set_num_channels(lame, inChannel);
    lame_set_out_samplerate(lame, outSamplerate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_huu_phong_karaokeonline_tools_Lame_encode(JNIEnv *env, jclass cls, jshortArray left,
                                                                      jshortArray right, jint samples,
                                                                      jbyteArray mp3buf)
{
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jint size = (*env)->GetArrayLength(env, mp3buf);
    int result = lame_encode_buffer(lame, l, r, samples, (unsigned char *) out, size);

    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_huu_phong_karaokeonline_tools_Lame_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf)
{
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jint size = (*env)->GetArrayLength(env, mp3buf);
    int result = lame_encode_flush(lame, (unsigned char *) out, size);

    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_tools_Lame_close(JNIEnv *env, jclass cls)
{
    lame_close(lame);
    lame = NULL;
}
