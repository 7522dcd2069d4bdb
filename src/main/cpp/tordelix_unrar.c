/*
 * JNI side of com.tordelix.libunrar.NativeRar: reads a RAR archive through libarchive and writes
 * the entries the Kotlin sink accepts to output/rar-image-<n>.bin. Returns NULL on success or one
 * of the codes RarImageArchive maps to a message (anything else counts as a broken archive).
 * libarchive reads RAR4 and RAR5 but decrypts neither, so an encrypted entry ends in PASSWORD.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHECK_EVERY (1L << 20)

/* Reads the main archive header's volume flag, which libarchive does not expose. */
static int is_volume(const char *path) {
    unsigned char head[64];
    FILE *file = fopen(path, "rb");
    if (file == NULL) return 0;
    size_t length = fread(head, 1, sizeof head, file);
    fclose(file);
    /* RAR4: marker block, then the main header (type 0x73) with flag 0x0001 for a volume. */
    if (length >= 12 && memcmp(head, "Rar!\x1a\x07\x00", 7) == 0) {
        return head[9] == 0x73 && (head[10] & 0x01) != 0;
    }
    /* RAR5: signature, CRC32, then vints: header size, type 1, header flags, [extra size], archive flags. */
    if (length >= 16 && memcmp(head, "Rar!\x1a\x07\x01\x00", 8) == 0) {
        size_t at = 12;
        unsigned long long values[5] = {0};
        int count = 0;
        while (count < 5 && at < length) {
            unsigned long long value = 0;
            int shift = 0;
            while (at < length && shift < 64) {
                unsigned char byte = head[at++];
                value |= (unsigned long long) (byte & 0x7f) << shift;
                shift += 7;
                if ((byte & 0x80) == 0) break;
            }
            values[count++] = value;
        }
        if (count < 4 || values[1] != 1) return 0;
        unsigned long long flags = (values[2] & 0x01) ? values[4] : values[3];
        return (flags & 0x01) != 0;
    }
    return 0;
}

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

/* Maps a libarchive failure to the caller's codes; only an opened archive has a format to ask about encryption. */
static const char *failure(struct archive *archive, int opened) {
    if (archive_errno(archive) == ENOMEM) return "MEMORY";
    if (opened && archive_read_has_encrypted_entries(archive) > 0) return "PASSWORD";
    const char *message = archive_error_string(archive);
    if (message != NULL && strcasestr(message, "dictionary") != NULL) return "DICTIONARY";
    if (message != NULL && strcasestr(message, "encrypt") != NULL) return "PASSWORD";
    return "BROKEN";
}

JNIEXPORT jstring JNICALL Java_com_tordelix_libunrar_NativeRar_extract(
    JNIEnv *env, jobject self, jstring input, jstring output, jlong max_entry, jlong max_expanded, jobject sink) {
    (void) self;
    jclass sink_class = (*env)->GetObjectClass(env, sink);
    jmethodID password_method = (*env)->GetMethodID(env, sink_class, "password", "()Ljava/lang/String;");
    jmethodID entry_method = (*env)->GetMethodID(env, sink_class, "entry", "(Ljava/lang/String;JZ)Z");
    jmethodID image_method = (*env)->GetMethodID(env, sink_class, "image", "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID cancelled_method = (*env)->GetMethodID(env, sink_class, "checkCancelled", "()V");
    if (password_method == NULL || entry_method == NULL || image_method == NULL || cancelled_method == NULL) return NULL;

    const char *input_path = (*env)->GetStringUTFChars(env, input, NULL);
    const char *output_path = (*env)->GetStringUTFChars(env, output, NULL);
    const char *code = NULL;
    struct archive *archive = NULL;
    FILE *file = NULL;
    char *target = NULL;
    char *buffer = NULL;
    long long expanded = 0;
    int images = 0;

    if (input_path == NULL || output_path == NULL) { code = "MEMORY"; goto done; }
    if (is_volume(input_path)) { code = "VOLUME"; goto done; }
    archive = archive_read_new();
    target = malloc(strlen(output_path) + 32);
    buffer = malloc(1 << 16);
    if (archive == NULL || target == NULL || buffer == NULL) { code = "MEMORY"; goto done; }
    archive_read_support_format_rar(archive);
    archive_read_support_format_rar5(archive);
    if (archive_read_open_filename(archive, input_path, 1 << 16) != ARCHIVE_OK) { code = failure(archive, 0); goto done; }

    for (;;) {
        struct archive_entry *entry;
        int status = archive_read_next_header(archive, &entry);
        if (status == ARCHIVE_EOF) break;
        if (status < ARCHIVE_WARN) { code = failure(archive, 1); goto done; }
        if (archive_entry_is_encrypted(entry)) {
            /* libarchive cannot decrypt RAR: without a password the caller asks for one; with one the entry still cannot be read. */
            jstring password = (jstring) (*env)->CallObjectMethod(env, sink, password_method);
            if ((*env)->ExceptionCheck(env)) goto done;
            if (password != NULL) (*env)->DeleteLocalRef(env, password);
            code = "PASSWORD";
            goto done;
        }
        const char *name = archive_entry_pathname_utf8(entry);
        if (name == NULL) name = archive_entry_pathname(entry);
        if (name == NULL || *name == '\0') { code = "NAME"; goto done; }
        mode_t type = archive_entry_filetype(entry);
        if (type == AE_IFLNK || archive_entry_hardlink(entry) != NULL || archive_entry_symlink(entry) != NULL) { code = "LINK"; goto done; }
        jboolean directory = type == AE_IFDIR;
        jlong size = archive_entry_size_is_set(entry) ? (jlong) archive_entry_size(entry) : -1;
        jstring raw = utf8_string(env, name);
        if (raw == NULL) { if (!(*env)->ExceptionCheck(env)) code = "NAME"; goto done; }
        jboolean wanted = (*env)->CallBooleanMethod(env, sink, entry_method, raw, size, directory);
        if ((*env)->ExceptionCheck(env)) goto done;
        if (!wanted || directory) { (*env)->DeleteLocalRef(env, raw); continue; }

        sprintf(target, "%s/rar-image-%d.bin", output_path, images++);
        file = fopen(target, "wb");
        if (file == NULL) { code = errno == ENOMEM ? "MEMORY" : "WRITE"; goto done; }
        long long written = 0, since_check = 0;
        for (;;) {
            la_ssize_t read = archive_read_data(archive, buffer, 1 << 16);
            if (read == 0) break;
            if (read < 0) { code = failure(archive, 1); goto done; }
            written += read; expanded += read; since_check += read;
            if (written > max_entry || expanded > max_expanded) { code = "LIMIT"; goto done; }
            if (fwrite(buffer, 1, (size_t) read, file) != (size_t) read) { code = "WRITE"; goto done; }
            if (since_check >= CHECK_EVERY) {
                since_check = 0;
                (*env)->CallVoidMethod(env, sink, cancelled_method);
                if ((*env)->ExceptionCheck(env)) goto done;
            }
        }
        int closed = fclose(file);
        file = NULL;
        if (closed != 0) { code = "WRITE"; goto done; }
        jstring generated = (*env)->NewStringUTF(env, strrchr(target, '/') + 1);
        if (generated == NULL) goto done;
        (*env)->CallVoidMethod(env, sink, image_method, raw, generated);
        (*env)->DeleteLocalRef(env, generated);
        (*env)->DeleteLocalRef(env, raw);
        if ((*env)->ExceptionCheck(env)) goto done;
    }

done:
    if (file != NULL) fclose(file);
    if (archive != NULL) archive_read_free(archive);
    free(target);
    free(buffer);
    if (input_path != NULL) (*env)->ReleaseStringUTFChars(env, input, input_path);
    if (output_path != NULL) (*env)->ReleaseStringUTFChars(env, output, output_path);
    if ((*env)->ExceptionCheck(env) || code == NULL) return NULL;
    return (*env)->NewStringUTF(env, code);
}
