/*
 * Stand-in for the native library "gdx" of api/KaraokeOnlineAPI. Each native method is sent as
 * POST {karaoke.server}/api/{method} (karaoke.server is a Java system property), form-encoded with
 * a0, a1, ... = the arguments in order (a null string is left out). 200 returns the body, 204
 * returns null, anything else throws java.io.IOException. activeApplication always answers false.
 */
#include <jni.h>
#include <curl/curl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char kind;   /* 's' string, 'n' number, 'b' boolean */
    jstring s;
    jlong n;
} arg_t;

#define S(x) {'s', (x), 0}
#define N(x) {'n', NULL, (x)}
#define B(x) {'b', NULL, (x)}
#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

typedef struct {
    char *data;
    size_t len;
    int failed;
} buf_t;

static jclass stringClass;
static jclass systemClass;
static jobject utf8;
static jmethodID getBytes;
static jmethodID newString;
static jmethodID getProperty;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass charsets;
    jfieldID field;

    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    systemClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
    charsets = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
    if (stringClass == NULL || systemClass == NULL || charsets == NULL) {
        return JNI_ERR;
    }
    field = (*env)->GetStaticFieldID(env, charsets, "UTF_8", "Ljava/nio/charset/Charset;");
    utf8 = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, charsets, field));
    getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/nio/charset/Charset;)[B");
    newString = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/nio/charset/Charset;)V");
    getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty",
                                            "(Ljava/lang/String;)Ljava/lang/String;");
    if (utf8 == NULL || getBytes == NULL || newString == NULL || getProperty == NULL) {
        return JNI_ERR;
    }
    if (curl_global_init(CURL_GLOBAL_DEFAULT) != CURLE_OK) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

static void add(buf_t *buf, const char *data, size_t len)
{
    char *grown;

    if (buf->failed) {
        return;
    }
    grown = realloc(buf->data, buf->len + len + 1);
    if (grown == NULL) {
        buf->failed = 1;
        return;
    }
    memcpy(grown + buf->len, data, len);
    buf->len += len;
    grown[buf->len] = '\0';
    buf->data = grown;
}

static size_t on_body(char *data, size_t size, size_t count, void *user)
{
    buf_t *buf = user;

    add(buf, data, size * count);
    return buf->failed ? 0 : size * count;
}

static void throw_io(JNIEnv *env, const char *message)
{
    jclass exception;

    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    exception = (*env)->FindClass(env, "java/io/IOException");
    if (exception != NULL) {
        (*env)->ThrowNew(env, exception, message);
    }
}

/* The UTF-8 bytes of a Java string in a malloc'd, NUL-terminated copy; NULL with an exception pending on failure. */
static char *to_utf8(JNIEnv *env, jstring value, size_t *len)
{
    jbyteArray bytes = (*env)->CallObjectMethod(env, value, getBytes, utf8);
    char *copy;

    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        return NULL;
    }
    *len = (size_t) (*env)->GetArrayLength(env, bytes);
    copy = malloc(*len + 1);
    if (copy == NULL) {
        (*env)->DeleteLocalRef(env, bytes);
        throw_io(env, "out of memory");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) *len, (jbyte *) copy);
    copy[*len] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    return copy;
}

static jstring from_utf8(JNIEnv *env, const char *data, size_t len)
{
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    jstring value;

    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) data);
    value = (*env)->NewObject(env, stringClass, newString, bytes, utf8);
    if ((*env)->ExceptionCheck(env)) {
        value = NULL;
    }
    (*env)->DeleteLocalRef(env, bytes);
    return value;
}

/* The value of System.getProperty(name) in UTF-8, or NULL when it is unset (or on an exception). */
static char *property(JNIEnv *env, const char *name)
{
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value;
    char *copy;
    size_t len;

    if (key == NULL) {
        return NULL;
    }
    value = (*env)->CallStaticObjectMethod(env, systemClass, getProperty, key);
    if ((*env)->ExceptionCheck(env) || value == NULL) {
        return NULL;
    }
    copy = to_utf8(env, value, &len);
    (*env)->DeleteLocalRef(env, value);
    return copy;
}

static jstring call(JNIEnv *env, const char *method, const arg_t *args, int count)
{
    char *server = property(env, "karaoke.server");
    char error[CURL_ERROR_SIZE] = "";
    char message[CURL_ERROR_SIZE + 64];
    buf_t url = {NULL, 0, 0}, body = {NULL, 0, 0}, reply = {NULL, 0, 0};
    struct curl_slist *headers = NULL;
    jstring result = NULL;
    CURL *curl;
    CURLcode code;
    long status = 0;
    int i;

    if (server == NULL) {
        throw_io(env, "the system property karaoke.server is not set");
        return NULL;
    }
    curl = curl_easy_init();
    if (curl == NULL) {
        free(server);
        throw_io(env, "cannot start an HTTP request");
        return NULL;
    }
    add(&url, server, strlen(server));
    add(&url, "/api/", 5);
    add(&url, method, strlen(method));
    add(&body, "", 0);
    for (i = 0; i < count; i++) {
        char number[32];
        char name[16];
        char *text = NULL;
        char *escaped = NULL;
        const char *value;
        size_t len;

        if (args[i].kind == 's') {
            if (args[i].s == NULL) {
                continue;
            }
            text = to_utf8(env, args[i].s, &len);
            if (text == NULL) {
                goto done;
            }
            value = escaped = curl_easy_escape(curl, text, (int) len);
            free(text);
            if (escaped == NULL) {
                throw_io(env, "cannot encode an argument");
                goto done;
            }
        } else if (args[i].kind == 'b') {
            value = args[i].n ? "true" : "false";
        } else {
            snprintf(number, sizeof(number), "%lld", (long long) args[i].n);
            value = number;
        }
        snprintf(name, sizeof(name), "%sa%d=", body.len > 0 ? "&" : "", i);
        add(&body, name, strlen(name));
        add(&body, value, strlen(value));
        curl_free(escaped);
    }
    headers = curl_slist_append(headers, "Content-Type: application/x-www-form-urlencoded");
    headers = curl_slist_append(headers, "Expect:");
    if (url.failed || body.failed || headers == NULL) {
        throw_io(env, "out of memory");
        goto done;
    }
    curl_easy_setopt(curl, CURLOPT_URL, url.data);
    curl_easy_setopt(curl, CURLOPT_PROXY, "");
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body.data);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long) body.len);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &reply);
    curl_easy_setopt(curl, CURLOPT_ERRORBUFFER, error);
    code = curl_easy_perform(curl);
    if (code != CURLE_OK) {
        snprintf(message, sizeof(message), "%s: %s", url.data, error[0] ? error : curl_easy_strerror(code));
        throw_io(env, message);
        goto done;
    }
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    if (status == 200) {
        result = from_utf8(env, reply.data != NULL ? reply.data : "", reply.len);
    } else if (status != 204) {
        snprintf(message, sizeof(message), "%s: HTTP status %ld", url.data, status);
        throw_io(env, message);
    }
done:
    curl_slist_free_all(headers);
    curl_easy_cleanup(curl);
    free(server);
    free(url.data);
    free(body.data);
    free(reply.data);
    return result;
}

JNIEXPORT jboolean JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_activeApplication(JNIEnv *env, jobject self, jobject signature)
{
    /* The activation check: it always refuses and sends nothing. */
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_createAccount(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jboolean a5, jstring a6, jstring a7, jstring a8)
{
    const arg_t args[] = {S(a0), S(a1), S(a2), S(a3), S(a4), B(a5), S(a6), S(a7), S(a8)};
    return call(env, "createAccount", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getAuthorization(JNIEnv *env, jobject self, jstring a0, jstring a1, jlong a2, jstring a3, jlong a4, jint a5, jboolean a6, jboolean a7)
{
    const arg_t args[] = {S(a0), S(a1), N(a2), S(a3), N(a4), N(a5), B(a6), B(a7)};
    return call(env, "getAuthorization", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getAccount(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    return call(env, "getAccount", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_addFriend(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "addFriend", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getFriend(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "getFriend", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getRelation(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "getRelation", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getRecord(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    const arg_t args[] = {S(a0), S(a1), S(a2)};
    return call(env, "getRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getLyric(JNIEnv *env, jobject self, jstring a0, jboolean a1, jboolean a2)
{
    const arg_t args[] = {S(a0), B(a1), B(a2)};
    return call(env, "getLyric", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getAccountRecord(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "getAccountRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_createRecord(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2)
{
    const arg_t args[] = {S(a0), S(a1), N(a2)};
    return call(env, "createRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_likeRecord(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jboolean a3, jboolean a4)
{
    const arg_t args[] = {S(a0), S(a1), S(a2), B(a3), B(a4)};
    return call(env, "likeRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_likeComment(JNIEnv *env, jobject self, jstring a0, jstring a1, jboolean a2, jboolean a3)
{
    const arg_t args[] = {S(a0), S(a1), B(a2), B(a3)};
    return call(env, "likeComment", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_like(JNIEnv *env, jobject self, jstring a0, jstring a1, jboolean a2, jboolean a3)
{
    const arg_t args[] = {S(a0), S(a1), B(a2), B(a3)};
    return call(env, "like", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_follow(JNIEnv *env, jobject self, jstring a0, jstring a1, jboolean a2)
{
    const arg_t args[] = {S(a0), S(a1), B(a2)};
    return call(env, "follow", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_deleteRecord(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "deleteRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getComment(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4)
{
    const arg_t args[] = {S(a0), S(a1), S(a2), S(a3), S(a4)};
    return call(env, "getComment", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_addComment(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jint a4, jint a5, jint a6, jstring a7, jstring a8)
{
    const arg_t args[] = {S(a0), S(a1), S(a2), S(a3), N(a4), N(a5), N(a6), S(a7), S(a8)};
    return call(env, "addComment", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_deleteComment(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "deleteComment", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_addFavorite(JNIEnv *env, jobject self, jstring a0, jstring a1, jboolean a2)
{
    const arg_t args[] = {S(a0), S(a1), B(a2)};
    return call(env, "addFavorite", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_setType(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2, jint a3)
{
    const arg_t args[] = {S(a0), S(a1), N(a2), N(a3)};
    call(env, "setType", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_updateAvatar(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "updateAvatar", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_updateCover(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "updateCover", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_list(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "list", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_requestSong(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    const arg_t args[] = {S(a0), S(a1), S(a2)};
    call(env, "requestSong", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_reportAccount(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    call(env, "reportAccount", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_reportComment(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    call(env, "reportComment", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getTopRecord(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    return call(env, "getTopRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getGlobalSetting(JNIEnv *env, jobject self)
{
    return call(env, "getGlobalSetting", NULL, 0);
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_searchRecord(JNIEnv *env, jobject self, jstring a0, jstring a1, jboolean a2)
{
    const arg_t args[] = {S(a0), S(a1), B(a2)};
    return call(env, "searchRecord", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_searchSong(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "searchSong", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_sendMessage(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jint a4, jint a5)
{
    const arg_t args[] = {S(a0), S(a1), S(a2), N(a3), N(a4), N(a5)};
    return call(env, "sendMessage", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getMessage(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    const arg_t args[] = {S(a0), S(a1), S(a2)};
    return call(env, "getMessage", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_seenMessage(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "seenMessage", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_read(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "read", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getMetadata(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "getMetadata", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_uploadScore(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2)
{
    const arg_t args[] = {S(a0), S(a1), N(a2)};
    call(env, "uploadScore", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getScore(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jboolean a3, jstring a4)
{
    const arg_t args[] = {S(a0), S(a1), S(a2), B(a3), S(a4)};
    return call(env, "getScore", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getStatus(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "getStatus", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getSticker(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    return call(env, "getSticker", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_randomAd(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    return call(env, "randomAd", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_updateInstanceId(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    call(env, "updateInstanceId", args, COUNT(args));
}

JNIEXPORT jstring JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_getNotification(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    const arg_t args[] = {S(a0), S(a1)};
    return call(env, "getNotification", args, COUNT(args));
}

JNIEXPORT void JNICALL Java_huu_phong_karaokeonline_api_KaraokeOnlineAPI_readAllNotification(JNIEnv *env, jobject self, jstring a0)
{
    const arg_t args[] = {S(a0)};
    call(env, "readAllNotification", args, COUNT(args));
}
