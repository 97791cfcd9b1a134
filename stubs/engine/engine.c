/*
 * Stand-in for the native speech engine (libvalmevex.so), which is not to be had. It implements the
 * calls that the app makes on EngineManager: setPath, initEngine, getCharaList, generateWav, passWav
 * and stopPlay. It speaks no words: each character of the text becomes a short tone computed from the
 * inputs (frequency from the style, pitch and intonation, length from the speed, loudness from the
 * volume), with pre/post seconds of silence, as 16-bit PCM.
 * The character list is the file "charas.txt" in the model folder, one "<id> <name>" a line.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_CHARAS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static char dict_dir[4096], model_dir[4096];
static int started, chara_count, chara_ids[MAX_CHARAS];
static char chara_names[MAX_CHARAS][128];
/* The current stream: PCM bytes, its channel count and rate, and whether it is complete. */
static unsigned char *pcm;
static size_t pcm_len;
static int pcm_channels = 1, pcm_rate = 24000, complete = 1;
static volatile int stopping;

static void copy_path(JNIEnv *env, jstring path, char *out) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(out, 4096, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_valmevex_EngineManager_setPath(JNIEnv *env, jobject self, jstring dict, jstring model) {
    copy_path(env, dict, dict_dir);
    copy_path(env, model, model_dir);
}

/* The two switches choose devices that this stand-in does not have: it computes on the CPU. */
JNIEXPORT jstring JNICALL Java_com_valmevex_EngineManager_initEngine(JNIEnv *env, jobject self, jboolean useGpu, jboolean useSecondaryCl) {
    struct stat st;
    char list_path[4200], line[256];
    started = 0;
    chara_count = 0;
    if (stat(dict_dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        return (*env)->NewStringUTF(env, "dictionary not found");
    }
    snprintf(list_path, sizeof list_path, "%s/charas.txt", model_dir);
    FILE *list = fopen(list_path, "r");
    if (list == NULL) {
        return (*env)->NewStringUTF(env, "model not found");
    }
    while (chara_count < MAX_CHARAS && fgets(line, sizeof line, list) != NULL) {
        if (sscanf(line, "%d %127[^\r\n]", &chara_ids[chara_count], chara_names[chara_count]) == 2) {
            chara_count++;
        }
    }
    fclose(list);
    started = 1;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobjectArray JNICALL Java_com_valmevex_EngineManager_getCharaList(JNIEnv *env, jobject self) {
    jobjectArray names = (*env)->NewObjectArray(env, chara_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    jintArray ids = (*env)->NewIntArray(env, chara_count);
    for (int i = 0; i < chara_count; i++) {
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, chara_names[i]));
    }
    (*env)->SetIntArrayRegion(env, ids, 0, chara_count, chara_ids);
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, names);
    (*env)->SetObjectArrayElement(env, result, 1, ids);
    return result;
}

/* Replaces the stream's PCM and marks it complete, or (data NULL, done 0) starts a new one. */
static void set_stream(unsigned char *data, size_t len, int channels, int rate, int done) {
    pthread_mutex_lock(&lock);
    free(pcm);
    pcm = data;
    pcm_len = len;
    pcm_channels = channels;
    pcm_rate = rate;
    complete = done;
    stopping = 0;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_valmevex_EngineManager_generateWav(JNIEnv *env, jobject self, jint style, jstring text,
        jfloat speed, jfloat pitch, jfloat intonation, jfloat volume, jfloat pre, jfloat post, jboolean stereo, jint rate) {
    if (text == NULL) {
        set_stream(NULL, 0, 1, pcm_rate, 0);
        return (*env)->NewStringUTF(env, "");
    }
    const char *error = NULL;
    int known = 0;
    for (int i = 0; i < chara_count; i++) {
        known |= chara_ids[i] == style;
    }
    jsize length = (*env)->GetStringLength(env, text);
    if (!started) {
        error = "engine not started";
    } else if (length == 0) {
        error = "text is empty";
    } else if (!known) {
        error = "unknown style";
    } else if (speed <= 0 || rate <= 0) {
        error = "invalid speed or rate";
    }
    if (error != NULL) {
        set_stream(NULL, 0, 1, pcm_rate, 1);
        return (*env)->NewStringUTF(env, error);
    }
    int channels = stereo ? 2 : 1;
    size_t tone = (size_t) (rate * 0.1f / speed), before = (size_t) (rate * pre), after = (size_t) (rate * post);
    size_t frames = before + tone * length + after;
    short *samples = calloc(frames * channels, sizeof(short));
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    float amplitude = fminf(8000.0f * volume, 32767.0f);
    for (jsize c = 0; c < length; c++) {
        float frequency = (200.0f + 20.0f * style + intonation * 10.0f * (chars[c] % 12)) * (1.0f + pitch);
        for (size_t n = 0; n < tone; n++) {
            short value = (short) (amplitude * sinf(2.0f * (float) M_PI * frequency * n / rate));
            for (int ch = 0; ch < channels; ch++) {
                samples[(before + c * tone + n) * channels + ch] = value;
            }
        }
    }
    (*env)->ReleaseStringChars(env, text, chars);
    set_stream((unsigned char *) samples, frames * channels * sizeof(short), channels, rate, 1);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_valmevex_EngineManager_stopPlay(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stopping = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

static void put32(unsigned char *at, unsigned int value) {
    for (int i = 0; i < 4; i++) {
        at[i] = (unsigned char) (value >> (8 * i));
    }
}

/* Writes through target's write method; kind 0 returns int (audioAvailable, AudioTrack.write), 1 void. */
static int hand_on(JNIEnv *env, jobject target, jmethodID method, int kind, const unsigned char *data, size_t len) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) data);
    if (kind == 0) {
        (*env)->CallIntMethod(env, target, method, bytes, 0, (jint) len);
    } else {
        (*env)->CallVoidMethod(env, target, method, bytes, 0, (jint) len);
    }
    (*env)->DeleteLocalRef(env, bytes);
    return !(*env)->ExceptionCheck(env);
}

/* Waits for the stream to complete, then hands it on in chunks of at most max bytes: raw PCM, or a
 * whole WAV file (the 44-byte header first). stopPlay ends it early. */
JNIEXPORT void JNICALL Java_com_valmevex_EngineManager_passWav(JNIEnv *env, jobject self, jboolean raw, jint max, jobject target) {
    pthread_mutex_lock(&lock);
    while (!complete && !stopping) {
        pthread_cond_wait(&changed, &lock);
    }
    size_t len = stopping ? 0 : pcm_len;
    unsigned char *copy = malloc(len + 1);
    memcpy(copy, pcm, len);
    int channels = pcm_channels, rate = pcm_rate;
    pthread_mutex_unlock(&lock);
    /* The target is a SynthesisCallback, an AudioTrack or an OutputStream. */
    jclass type = (*env)->GetObjectClass(env, target);
    int kind = (*env)->IsInstanceOf(env, target, (*env)->FindClass(env, "java/io/OutputStream"));
    jmethodID method = (*env)->IsInstanceOf(env, target, (*env)->FindClass(env, "android/speech/tts/SynthesisCallback"))
            ? (*env)->GetMethodID(env, type, "audioAvailable", "([BII)I")
            : (*env)->GetMethodID(env, type, "write", kind ? "([BII)V" : "([BII)I");
    int ok = 1;
    if (!raw && !stopping) {
        unsigned char header[44];
        memcpy(header, "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0\0\0\0\0\0\0\0\0\0\0\0\0\x10\0data\0\0\0\0", 44);
        put32(header + 4, (unsigned int) (36 + len));
        header[22] = (unsigned char) channels;
        put32(header + 24, (unsigned int) rate);
        put32(header + 28, (unsigned int) (rate * channels * 2));
        header[32] = (unsigned char) (channels * 2);
        put32(header + 40, (unsigned int) len);
        ok = hand_on(env, target, method, kind, header, sizeof header);
    }
    size_t chunk = max > 0 ? (size_t) max : 4096;
    for (size_t at = 0; ok && at < len && !stopping; at += chunk) {
        ok = hand_on(env, target, method, kind, copy + at, len - at < chunk ? len - at : chunk);
    }
    free(copy);
}
