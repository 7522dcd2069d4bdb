/*
 * JNI side of com.tordelix.libmobi.NativeMobi: reads MOBI/AZW3 books through libmobi. extract
 * writes the book's images in record order as 1.jpg, 2.png, ... (FileNumberComparator's order)
 * and returns "" on success or the failure message the import shows; title and author return ""
 * when the book has none.
 */
#include <jni.h>
#include <mobi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring utf8_string(JNIEnv *env, const char *text) {
    size_t length = strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) text);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID constructor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring result = (jstring) (*env)->NewObject(env, string_class, constructor, bytes, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    return result;
}

static MOBIData *load(JNIEnv *env, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (file == NULL) return NULL;
    MOBIData *book = mobi_init();
    if (book != NULL && mobi_load_filename(book, file) != MOBI_SUCCESS) {
        mobi_free(book);
        book = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    return book;
}

static const char *extension(MOBIFiletype type) {
    switch (type) {
        case T_JPG: return "jpg";
        case T_GIF: return "gif";
        case T_PNG: return "png";
        case T_BMP: return "bmp";
        default: return NULL;
    }
}

static const char *extract(MOBIData *book, const char *directory) {
    if (mobi_is_encrypted(book)) return "暂不支持 DRM 或受保护的 MOBI／AZW3";
    MOBIRawml *rawml = mobi_init_rawml(book);
    if (rawml == NULL) return "内存不足，无法解析 MOBI／AZW3";
    if (mobi_parse_rawml_opt(rawml, book, false, false, false) != MOBI_SUCCESS) {
        mobi_free_rawml(rawml);
        return "MOBI／AZW3 文件损坏或格式不受支持";
    }
    /* The thumbnail repeats the cover at a small size, so it is not a page. */
    size_t thumbnail = (size_t) -1;
    MOBIExthHeader *exth = mobi_get_exthrecord_by_tag(book, EXTH_THUMBOFFSET);
    if (exth != NULL) thumbnail = mobi_decode_exthvalue(exth->data, exth->size);
    char *target = malloc(strlen(directory) + 32);
    const char *error = NULL;
    int count = 0;
    for (MOBIPart *part = rawml->resources; part != NULL && target != NULL && error == NULL; part = part->next) {
        const char *suffix = extension(part->type);
        if (suffix == NULL || part->uid == thumbnail || part->size == 0) continue;
        sprintf(target, "%s/%d.%s", directory, ++count, suffix);
        FILE *file = fopen(target, "wb");
        if (file == NULL) { error = "无法保存 MOBI／AZW3 图片，请检查可用空间"; break; }
        if (fwrite(part->data, 1, part->size, file) != part->size) error = "无法保存 MOBI／AZW3 图片，请检查可用空间";
        if (fclose(file) != 0 && error == NULL) error = "无法保存 MOBI／AZW3 图片，请检查可用空间";
    }
    if (target == NULL) error = "内存不足，无法解析 MOBI／AZW3";
    else if (error == NULL && count == 0) error = "MOBI／AZW3 中未找到漫画图片";
    free(target);
    mobi_free_rawml(rawml);
    return error == NULL ? "" : error;
}

JNIEXPORT jstring JNICALL Java_com_tordelix_libmobi_NativeMobi_extract(JNIEnv *env, jobject self, jstring path, jstring output) {
    (void) self;
    MOBIData *book = load(env, path);
    if ((*env)->ExceptionCheck(env)) { if (book != NULL) mobi_free(book); return NULL; }
    if (book == NULL) return utf8_string(env, "MOBI／AZW3 文件无法打开或已损坏");
    const char *directory = (*env)->GetStringUTFChars(env, output, NULL);
    if (directory == NULL) { mobi_free(book); return NULL; }
    const char *error = extract(book, directory);
    (*env)->ReleaseStringUTFChars(env, output, directory);
    mobi_free(book);
    return utf8_string(env, error);
}

static jstring metadata(JNIEnv *env, jstring path, char *(*read)(const MOBIData *)) {
    MOBIData *book = load(env, path);
    if (book == NULL) return (*env)->ExceptionCheck(env) ? NULL : utf8_string(env, "");
    char *value = read(book);
    jstring result = utf8_string(env, value != NULL ? value : "");
    free(value);
    mobi_free(book);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_tordelix_libmobi_NativeMobi_title(JNIEnv *env, jobject self, jstring path) {
    (void) self;
    return metadata(env, path, mobi_meta_get_title);
}

JNIEXPORT jstring JNICALL Java_com_tordelix_libmobi_NativeMobi_author(JNIEnv *env, jobject self, jstring path) {
    (void) self;
    return metadata(env, path, mobi_meta_get_author);
}
