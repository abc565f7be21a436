/*
 * libjni_mobidivime: the native side of BinaryDictionary.
 *
 * A dictionary file is UTF-8 text, one "word frequency" a line, words in lower case. It is read
 * through the AssetManager and kept as UTF-16 code units; a handle is its index in the table + 1.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DICTS 32
#define MAX_CHARS 256

typedef struct {
    int count;
    int *start;     /* offset of each word in chars */
    int *length;
    int *freq;
    jchar *chars;
    int multiplier;
} Dict;

static Dict *dicts[MAX_DICTS];

static Dict *getDict(jint handle)
{
    return (handle > 0 && handle <= MAX_DICTS) ? dicts[handle - 1] : NULL;
}

/* ASCII letters compare without case unless the keyboard is in Unicode mode. */
static int fold(int c, jboolean isUnicode)
{
    return (!isUnicode && c >= 'A' && c <= 'Z') ? c + 'a' - 'A' : c;
}

/* Reads the whole stream that am.openNonAsset(path) gives; NULL on failure. */
static char *readNonAsset(JNIEnv *env, jobject am, jstring path, int *size)
{
    jclass amClass = (*env)->GetObjectClass(env, am);
    jmethodID open = (*env)->GetMethodID(env, amClass, "openNonAsset", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = open ? (*env)->CallObjectMethod(env, am, open, path) : NULL;
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    char *data = NULL;
    int n;
    *size = 0;
    while ((n = (*env)->CallIntMethod(env, in, read, buffer)) > 0) {
        data = realloc(data, *size + n + 1);
        (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) data + *size);
        *size += n;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(data);
        data = NULL;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    return data;
}

/* Decodes one UTF-8 sequence at *p into UTF-16 units at out; returns how many units. */
static int decodeUtf8(const unsigned char **p, jchar *out)
{
    const unsigned char *s = *p;
    int c, extra;
    if (s[0] < 0x80) { c = s[0]; extra = 0; }
    else if (s[0] >= 0xf0) { c = s[0] & 0x07; extra = 3; }
    else if (s[0] >= 0xe0) { c = s[0] & 0x0f; extra = 2; }
    else { c = s[0] & 0x1f; extra = 1; }
    s++;
    while (extra-- > 0 && (*s & 0xc0) == 0x80) c = (c << 6) | (*s++ & 0x3f);
    *p = s;
    if (c < 0x10000) {
        out[0] = (jchar) c;
        return 1;
    }
    c -= 0x10000;
    out[0] = (jchar) (0xd800 + (c >> 10));
    out[1] = (jchar) (0xdc00 + (c & 0x3ff));
    return 2;
}

static Dict *parseDict(const char *data, int size)
{
    Dict *d = calloc(1, sizeof(Dict));
    int lines = 1, i;
    for (i = 0; i < size; i++) if (data[i] == '\n') lines++;
    d->start = malloc(lines * sizeof(int));
    d->length = malloc(lines * sizeof(int));
    d->freq = malloc(lines * sizeof(int));
    d->chars = malloc((size + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *) data, *end = p + size;
    int used = 0;
    while (p < end) {
        int start = used;
        while (p < end && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r')
            used += decodeUtf8(&p, d->chars + used);
        int freq = 0;
        while (p < end && (*p == ' ' || *p == '\t')) p++;
        while (p < end && *p >= '0' && *p <= '9') freq = freq * 10 + (*p++ - '0');
        while (p < end && *p != '\n') p++;
        if (p < end) p++;
        if (used > start) {
            d->start[d->count] = start;
            d->length[d->count] = used - start;
            d->freq[d->count++] = freq;
        }
    }
    return d;
}

JNIEXPORT jint JNICALL Java_cit_mobidiv_input_multilang_BinaryDictionary_openNative(JNIEnv *env,
        jobject obj, jobject am, jstring sourcePath, jint typedLetterMultiplier, jint maxWordLength)
{
    int slot, size;
    for (slot = 0; slot < MAX_DICTS && dicts[slot] != NULL; slot++);
    if (slot == MAX_DICTS || am == NULL || sourcePath == NULL) return 0;
    char *data = readNonAsset(env, am, sourcePath, &size);
    if (data == NULL) return 0;
    dicts[slot] = parseDict(data, size);
    dicts[slot]->multiplier = typedLetterMultiplier;
    free(data);
    return slot + 1;
}

JNIEXPORT void JNICALL Java_cit_mobidiv_input_multilang_BinaryDictionary_closeNative(JNIEnv *env,
        jobject obj, jint dict)
{
    Dict *d = getDict(dict);
    if (d == NULL) return;
    free(d->start);
    free(d->length);
    free(d->freq);
    free(d->chars);
    free(d);
    dicts[dict - 1] = NULL;
}

JNIEXPORT jint JNICALL Java_cit_mobidiv_input_multilang_BinaryDictionary_getSuggestionsNative(JNIEnv *env,
        jobject obj, jint dict, jintArray inputArray, jint inputSize, jcharArray outputArray,
        jintArray frequencyArray, jint maxWordLength, jint maxWords, jint maxAlternatives, jboolean isUnicode)
{
    Dict *d = getDict(dict);
    if (d == NULL || maxWords <= 0) return 0;
    jsize inputLength = (*env)->GetArrayLength(env, inputArray);
    if (maxWords > (*env)->GetArrayLength(env, frequencyArray)) maxWords = (*env)->GetArrayLength(env, frequencyArray);
    if (maxWords > (*env)->GetArrayLength(env, outputArray) / maxWordLength)
        maxWords = (*env)->GetArrayLength(env, outputArray) / maxWordLength;
    if ((long) inputSize * maxAlternatives > inputLength) return 0;
    jint *input = (*env)->GetIntArrayElements(env, inputArray, NULL);
    int *best = malloc(maxWords * sizeof(int));
    int *score = malloc(maxWords * sizeof(int));
    int count = 0, w, i, k;
    for (w = 0; w < d->count; w++) {
        const jchar *word = d->chars + d->start[w];
        if (d->length[w] < inputSize || d->length[w] > maxWordLength - 1) continue;
        long long s = d->freq[w];
        for (i = 0; i < inputSize; i++) {
            const jint *alternatives = input + i * maxAlternatives;
            for (k = 0; k < maxAlternatives && alternatives[k] != -1; k++)
                if (fold(alternatives[k], isUnicode) == fold(word[i], isUnicode)) break;
            if (k == maxAlternatives || alternatives[k] == -1) break;
            if (k == 0 && (s *= d->multiplier) > 0x7fffffff) s = 0x7fffffff;
        }
        if (i < inputSize) continue;
        /* keep the list best first; an equal score stays behind the earlier word */
        for (k = count; k > 0 && score[k - 1] < s; k--);
        if (k == maxWords) continue;
        if (count < maxWords) count++;
        memmove(best + k + 1, best + k, (count - k - 1) * sizeof(int));
        memmove(score + k + 1, score + k, (count - k - 1) * sizeof(int));
        best[k] = w;
        score[k] = (int) s;
    }
    (*env)->ReleaseIntArrayElements(env, inputArray, input, JNI_ABORT);
    jchar zero = 0;
    for (k = 0; k < count; k++) {
        (*env)->SetCharArrayRegion(env, outputArray, k * maxWordLength, d->length[best[k]], d->chars + d->start[best[k]]);
        (*env)->SetCharArrayRegion(env, outputArray, k * maxWordLength + d->length[best[k]], 1, &zero);
    }
    (*env)->SetIntArrayRegion(env, frequencyArray, 0, count, score);
    free(best);
    free(score);
    return count;
}

JNIEXPORT jboolean JNICALL Java_cit_mobidiv_input_multilang_BinaryDictionary_isValidWordNative(JNIEnv *env,
        jobject obj, jint dict, jcharArray wordArray, jint wordLength)
{
    Dict *d = getDict(dict);
    if (d == NULL || wordLength > (*env)->GetArrayLength(env, wordArray)) return JNI_FALSE;
    jchar *word = (*env)->GetCharArrayElements(env, wordArray, NULL);
    int w, found = 0;
    for (w = 0; w < d->count && !found; w++)
        found = d->length[w] == wordLength && memcmp(d->chars + d->start[w], word, wordLength * sizeof(jchar)) == 0;
    (*env)->ReleaseCharArrayElements(env, wordArray, word, JNI_ABORT);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_cit_mobidiv_input_multilang_BinaryDictionary_getSuggestionsCharsNative(JNIEnv *env,
        jobject obj, jint dict, jintArray inputArray, jint inputSize, jcharArray outputArray,
        jint maxWordLength, jboolean isUnicode)
{
    Dict *d = getDict(dict);
    if (d == NULL || inputSize > (*env)->GetArrayLength(env, inputArray)) return 0;
    if (maxWordLength > (*env)->GetArrayLength(env, outputArray)) maxWordLength = (*env)->GetArrayLength(env, outputArray);
    jint *input = (*env)->GetIntArrayElements(env, inputArray, NULL);
    jchar letters[MAX_CHARS];
    long long total[MAX_CHARS];
    int count = 0, w, i, k;
    for (w = 0; w < d->count; w++) {
        const jchar *word = d->chars + d->start[w];
        if (d->length[w] <= inputSize) continue;
        for (i = 0; i < inputSize && fold(input[i], isUnicode) == fold(word[i], isUnicode); i++);
        if (i < inputSize) continue;
        for (k = 0; k < count && letters[k] != word[inputSize]; k++);
        if (k == count) {
            if (count == MAX_CHARS) continue;
            letters[count] = word[inputSize];
            total[count++] = 0;
        }
        total[k] += d->freq[w];
    }
    (*env)->ReleaseIntArrayElements(env, inputArray, input, JNI_ABORT);
    /* most frequent first, the earlier letter first among equals */
    for (i = 1; i < count; i++) {
        jchar c = letters[i];
        long long t = total[i];
        for (k = i; k > 0 && total[k - 1] < t; k--) {
            letters[k] = letters[k - 1];
            total[k] = total[k - 1];
        }
        letters[k] = c;
        total[k] = t;
    }
    if (count > maxWordLength - 1) count = maxWordLength - 1;
    if (count > 0) (*env)->SetCharArrayRegion(env, outputArray, 0, count, letters);
    return count;
}

/* android.os.SystemProperties.get(prop), "" when unset. */
JNIEXPORT jstring JNICALL Java_cit_mobidiv_input_multilang_BinaryDictionary_getSystemProperty(JNIEnv *env,
        jclass clazz, jstring prop)
{
    jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get = props ? (*env)->GetStaticMethodID(env, props, "get", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring value = get ? (*env)->CallStaticObjectMethod(env, props, get, prop) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        value = NULL;
    }
    return value != NULL ? value : (*env)->NewStringUTF(env, "");
}
