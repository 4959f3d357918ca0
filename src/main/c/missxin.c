/*
 * Native rule sets behind com.brarolix.xin.filter.NativeFilter: a blacklist and a whitelist of
 * lower-case domain names. A name is blocked when it, or a parent domain of it, is on the blacklist
 * and neither it nor a parent is on the whitelist. The built-in sets of the shipped build are not
 * part of this repository, so both sets start empty and hold the custom rules only.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct entry {
    char *name;
    struct entry *next;
} entry;

typedef struct {
    entry *buckets[4096];
    int count;
} domain_set;

static domain_set blacklist, whitelist;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned bucket_of(const char *s, size_t len) {
    unsigned h = 5381;
    for (size_t i = 0; i < len; i++) h = h * 33 + (unsigned char) s[i];
    return h % 4096;
}

static entry **find(domain_set *set, const char *s, size_t len) {
    entry **link = &set->buckets[bucket_of(s, len)];
    while (*link && !(strlen((*link)->name) == len && memcmp((*link)->name, s, len) == 0))
        link = &(*link)->next;
    return link;
}

static void add(domain_set *set, const char *s, size_t len) {
    entry **link = find(set, s, len);
    if (*link || len == 0) return;
    entry *e = malloc(sizeof(entry));
    e->name = strndup(s, len);
    e->next = NULL;
    *link = e;
    set->count++;
}

static void removeName(domain_set *set, const char *s, size_t len) {
    entry **link = find(set, s, len);
    entry *e = *link;
    if (!e) return;
    *link = e->next;
    free(e->name);
    free(e);
    set->count--;
}

static void clear(domain_set *set) {
    for (int i = 0; i < 4096; i++) {
        while (set->buckets[i]) removeName(set, set->buckets[i]->name, strlen(set->buckets[i]->name));
    }
}

/* True when the name or one of its parent domains is in the set. */
static int matches(domain_set *set, const char *name) {
    for (const char *p = name; p; p = strchr(p, '.') ? strchr(p, '.') + 1 : NULL) {
        if (*find(set, p, strlen(p))) return 1;
    }
    return 0;
}

/* Copies a Java string, lower-cased and trimmed; the caller frees it. */
static char *normalized(JNIEnv *env, jstring text) {
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    const char *start = utf, *end = utf + strlen(utf);
    while (start < end && isspace((unsigned char) *start)) start++;
    while (end > start && isspace((unsigned char) end[-1])) end--;
    char *copy = strndup(start, end - start);
    for (char *c = copy; *c; c++) *c = tolower((unsigned char) *c);
    (*env)->ReleaseStringUTFChars(env, text, utf);
    return copy;
}

/* Adds each non-blank line of the text, trimmed. */
static void addLines(domain_set *set, char *text) {
    char *rest;
    for (char *line = strtok_r(text, "\r\n", &rest); line; line = strtok_r(NULL, "\r\n", &rest)) {
        char *end = line + strlen(line);
        while (*line && isspace((unsigned char) *line)) line++;
        while (end > line && isspace((unsigned char) end[-1])) end--;
        add(set, line, end - line);
    }
}

JNIEXPORT jboolean JNICALL Java_com_brarolix_xin_filter_NativeFilter_isBlocked(JNIEnv *env, jclass cls, jstring domain) {
    char *name = normalized(env, domain);
    pthread_mutex_lock(&lock);
    int blocked = matches(&blacklist, name) && !matches(&whitelist, name);
    pthread_mutex_unlock(&lock);
    free(name);
    return blocked ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_brarolix_xin_filter_NativeFilter_addRule(JNIEnv *env, jclass cls, jstring domain, jboolean white) {
    char *name = normalized(env, domain);
    pthread_mutex_lock(&lock);
    add(white ? &whitelist : &blacklist, name, strlen(name));
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT void JNICALL Java_com_brarolix_xin_filter_NativeFilter_removeRule(JNIEnv *env, jclass cls, jstring domain, jboolean white) {
    char *name = normalized(env, domain);
    pthread_mutex_lock(&lock);
    removeName(white ? &whitelist : &blacklist, name, strlen(name));
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT jstring JNICALL Java_com_brarolix_xin_filter_NativeFilter_getAllDomains(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    size_t size = 1, used = 0;
    for (int i = 0; i < 4096; i++)
        for (entry *e = blacklist.buckets[i]; e; e = e->next) size += strlen(e->name) + 1;
    char *text = malloc(size);
    for (int i = 0; i < 4096; i++)
        for (entry *e = blacklist.buckets[i]; e; e = e->next) {
            size_t len = strlen(e->name);
            memcpy(text + used, e->name, len);
            text[used + len] = '\n';
            used += len + 1;
        }
    text[used] = 0;
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT jint JNICALL Java_com_brarolix_xin_filter_NativeFilter_getRuleCount(JNIEnv *env, jclass cls) {
    return blacklist.count;
}

JNIEXPORT jint JNICALL Java_com_brarolix_xin_filter_NativeFilter_getWhitelistCount(JNIEnv *env, jclass cls) {
    return whitelist.count;
}

JNIEXPORT void JNICALL Java_com_brarolix_xin_filter_NativeFilter_loadCustomRules(JNIEnv *env, jclass cls, jstring black, jstring white) {
    const char *blackUtf = (*env)->GetStringUTFChars(env, black, NULL);
    const char *whiteUtf = (*env)->GetStringUTFChars(env, white, NULL);
    char *blackText = strdup(blackUtf), *whiteText = strdup(whiteUtf);
    (*env)->ReleaseStringUTFChars(env, black, blackUtf);
    (*env)->ReleaseStringUTFChars(env, white, whiteUtf);
    for (char *c = blackText; *c; c++) *c = tolower((unsigned char) *c);
    for (char *c = whiteText; *c; c++) *c = tolower((unsigned char) *c);
    pthread_mutex_lock(&lock);
    clear(&blacklist);
    clear(&whitelist);
    addLines(&blacklist, blackText);
    addLines(&whitelist, whiteText);
    pthread_mutex_unlock(&lock);
    free(blackText);
    free(whiteText);
}
