/*
 * Stand-in for libdorlaro, the maker's native DorlaRo decoder, which is not to be had.
 * It reads standard barcodes and QR codes with zbar in place of DorlaRo codes, writes
 * Decoded.html into the given folder and sets the activity's field decodedText.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <zbar.h>

static void writeEscaped(FILE *f, const char *s) {
    for (; *s; s++) {
        switch (*s) {
            case '<': fputs("&lt;", f); break;
            case '>': fputs("&gt;", f); break;
            case '&': fputs("&amp;", f); break;
            case '"': fputs("&quot;", f); break;
            default: fputc(*s, f);
        }
    }
}

/* picture: RGB_565 pixels, 2 bytes each little-endian, sizeX wide and -sizeY/2 rows high.
 * A null picture ends the decoder's work: the stand-in holds nothing. */
JNIEXPORT jint JNICALL Java_com_dorlaro_anticopy_anticopyapp_DecodeDorlaRo(
        JNIEnv *env, jobject thiz, jbyteArray picture, jint sizeX, jint sizeY, jstring path) {
    if (picture == NULL) return 0;
    int width = sizeX, height = -sizeY / 2;
    jbyte *pixels = (*env)->GetByteArrayElements(env, picture, NULL);
    unsigned char *grey = malloc((size_t) width * height);
    for (int i = 0; i < width * height; i++) {
        unsigned p = (unsigned char) pixels[2 * i] | ((unsigned char) pixels[2 * i + 1] << 8);
        unsigned r = (p >> 11) << 3, g = ((p >> 5) & 0x3f) << 2, b = (p & 0x1f) << 3;
        grey[i] = (unsigned char) ((r * 77 + g * 150 + b * 29) >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, picture, pixels, JNI_ABORT);

    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 1);
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, width, height);
    zbar_image_set_data(image, grey, (unsigned long) width * height, zbar_image_free_data);
    int found = zbar_scan_image(scanner, image);
    if (found < 0) found = 0;

    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    char fileName[4096];
    snprintf(fileName, sizeof fileName, "%s/Decoded.html", dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    FILE *f = fopen(fileName, "w");
    const char *first = "";
    if (f) fputs("<html><body>\n", f);
    for (const zbar_symbol_t *s = zbar_image_first_symbol(image); s; s = zbar_symbol_next(s)) {
        if (first[0] == 0) first = zbar_symbol_get_data(s);
        if (f) {
            fprintf(f, "<p>%s: ", zbar_get_symbol_name(zbar_symbol_get_type(s)));
            writeEscaped(f, zbar_symbol_get_data(s));
            fputs("</p>\n", f);
        }
    }
    if (f) {
        if (found == 0) fputs("<p>No code was read.</p>\n", f);
        fputs("</body></html>\n", f);
        fclose(f);
    }

    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz),
                                        "decodedText", "Ljava/lang/String;");
    (*env)->SetObjectField(env, thiz, field, (*env)->NewStringUTF(env, first));
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return found;
}
