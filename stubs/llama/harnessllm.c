/*
 * Stand-in for libharnessllm (not llama.cpp, no model is run): the JNI natives that
 * online.sybevo.harness.model.LlamaNative declares, built by the pom with gcc for the machine
 * the tests run on. loadModel checks the GGUF magic of the file; the reply is computed from the
 * ChatML prompt's last user turn:
 *   - a <tool_response> turn gives "готово: <response>";
 *   - a turn that names a tool offered in <tools> gives <tool_call>{"name": …}</tool_call>;
 *   - any other turn gives "эхо:" and its words.
 * Each word is one token, passed to TokenCallback.onToken as it is made.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

typedef struct {
    int n_ctx, threads, tokens;
    long long load_ms, prefill_ms, first_ms, gen_ms;
} model_t;

static char last_error[512];

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Copy of s[0..n) as a C string. */
static char *dup_n(const char *s, size_t n) {
    char *out = malloc(n + 1);
    memcpy(out, s, n);
    out[n] = 0;
    return out;
}

/* The reply text for the prompt, before it is cut into tokens. */
static char *reply_for(const char *prompt) {
    const char *turn = NULL, *p = prompt;
    while ((p = strstr(p, "<|im_start|>user\n")) != NULL) { turn = p + 17; p = turn; }
    if (turn == NULL) return dup_n("", 0);
    const char *end = strstr(turn, "<|im_end|>");
    char *user = dup_n(turn, end ? (size_t) (end - turn) : strlen(turn));
    char *out;
    if (strncmp(user, "<tool_response>\n", 16) == 0) {
        const char *r = user + 16, *re = strstr(r, "\n</tool_response>");
        size_t n = re ? (size_t) (re - r) : strlen(r);
        out = malloc(n + 16);
        snprintf(out, n + 16, "готово: %.*s", (int) n, r);
        free(user);
        return out;
    }
    const char *tools = strstr(prompt, "<tools>\n"), *tools_end = tools ? strstr(tools, "</tools>") : NULL;
    for (const char *q = tools; q && (q = strstr(q, "\"name\":\"")) && q < tools_end; ) {
        q += 8;
        const char *qe = strchr(q, '"');
        char *name = dup_n(q, (size_t) (qe - q));
        if (*name && strstr(user, name)) {
            size_t n = strlen(name) + 64;
            out = malloc(n);
            snprintf(out, n, "<tool_call>\n{\"name\": \"%s\", \"arguments\": {}}\n</tool_call>", name);
            free(name);
            free(user);
            return out;
        }
        free(name);
    }
    size_t n = strlen(user) + 16;
    out = malloc(n);
    snprintf(out, n, "эхо: %s", user);
    free(user);
    return out;
}

static jstring generate(JNIEnv *env, jlong handle, jstring jprompt, jint max_tokens, jobject cb) {
    model_t *m = (model_t *) (intptr_t) handle;
    if (m == NULL) { snprintf(last_error, sizeof last_error, "модель не загружена"); return NULL; }
    last_error[0] = 0;
    long long t0 = now_ms();
    const char *prompt = (*env)->GetStringUTFChars(env, jprompt, NULL);
    char *text = reply_for(prompt);
    (*env)->ReleaseStringUTFChars(env, jprompt, prompt);
    long long t1 = now_ms();
    jmethodID on_token = NULL;
    if (cb != NULL) on_token = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onToken", "(Ljava/lang/String;)V");

    /* Tokens: each word with the blank before it; the reply is their concatenation. */
    size_t len = strlen(text), used = 0;
    int count = 0;
    while (used < len && count < max_tokens) {
        size_t e = used;
        while (e < len && (text[e] == ' ' || text[e] == '\n')) e++;
        while (e < len && text[e] != ' ' && text[e] != '\n') e++;
        if (on_token != NULL) {
            char *piece = dup_n(text + used, e - used);
            jstring js = (*env)->NewStringUTF(env, piece);
            free(piece);
            (*env)->CallVoidMethod(env, cb, on_token, js);
            (*env)->DeleteLocalRef(env, js);
            if ((*env)->ExceptionCheck(env)) break;
        }
        if (count == 0) m->first_ms = now_ms() - t0;
        used = e;
        count++;
    }
    char *reply = dup_n(text, used);
    free(text);
    m->prefill_ms = t1 - t0;
    m->gen_ms = now_ms() - t1;
    m->tokens = count;
    jstring out = (*env)->NewStringUTF(env, reply);
    free(reply);
    return out;
}

JNIEXPORT jlong JNICALL Java_online_sybevo_harness_model_LlamaNative_loadModel(
        JNIEnv *env, jobject thiz, jstring jpath, jint n_ctx, jint threads) {
    long long t0 = now_ms();
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char magic[4] = {0};
    FILE *f = fopen(path, "rb");
    size_t got = f ? fread(magic, 1, 4, f) : 0;
    if (f) fclose(f);
    if (got != 4 || memcmp(magic, "GGUF", 4) != 0) {
        snprintf(last_error, sizeof last_error, "%s: %s", f ? "не GGUF" : "нет файла", path);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        return 0;
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    model_t *m = calloc(1, sizeof *m);
    m->n_ctx = n_ctx;
    m->threads = threads;
    m->first_ms = -1;
    m->load_ms = now_ms() - t0;
    last_error[0] = 0;
    return (jlong) (intptr_t) m;
}

JNIEXPORT jstring JNICALL Java_online_sybevo_harness_model_LlamaNative_generate(
        JNIEnv *env, jobject thiz, jlong handle, jstring prompt, jint max_tokens) {
    return generate(env, handle, prompt, max_tokens, NULL);
}

JNIEXPORT jstring JNICALL Java_online_sybevo_harness_model_LlamaNative_generateStream(
        JNIEnv *env, jobject thiz, jlong handle, jstring prompt, jint max_tokens, jobject cb) {
    return generate(env, handle, prompt, max_tokens, cb);
}

JNIEXPORT jstring JNICALL Java_online_sybevo_harness_model_LlamaNative_lastStats(
        JNIEnv *env, jobject thiz, jlong handle) {
    model_t *m = (model_t *) (intptr_t) handle;
    char buf[256] = "";
    if (m != NULL)
        snprintf(buf, sizeof buf, "load_ms=%lld prefill_ms=%lld first_ms=%lld gen_ms=%lld tokens=%d threads=%d n_ctx=%d",
                 m->load_ms, m->prefill_ms, m->first_ms, m->gen_ms, m->tokens, m->threads, m->n_ctx);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_online_sybevo_harness_model_LlamaNative_freeModel(
        JNIEnv *env, jobject thiz, jlong handle) {
    free((model_t *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_online_sybevo_harness_model_LlamaNative_backendInfo(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "harnessllm stand-in: CPU, tokens from the prompt, no model");
}

JNIEXPORT jstring JNICALL Java_online_sybevo_harness_model_LlamaNative_error(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, last_error);
}
