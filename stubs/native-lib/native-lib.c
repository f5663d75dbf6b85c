/*
 * Stand-in for the app's native decoder (ScannerActivity.tryToDecode); the real symbology is not
 * rebuilt. It reads the centre row of the square crop in the frame's luminance bytes as ASCII, up
 * to a 0 byte: three or more digits give a CodeStruct of Config.SCANNED_VERO_TYPE, and
 * "digits/password" a protected one. Anything else gives null, and the scanner keeps scanning.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jobject JNICALL
Java_com_melsalor_verogram_ScannerActivity_tryToDecode(JNIEnv *env, jobject self, jint width, jint height,
                                                        jbyteArray buffer, jint cropSize)
{
    if (cropSize > width)
        cropSize = width;
    jlong start = (jlong) (height / 2) * width + (width - cropSize) / 2;
    if (cropSize <= 0 || start + cropSize > (*env)->GetArrayLength(env, buffer))
        return NULL;

    char text[cropSize + 1];
    (*env)->GetByteArrayRegion(env, buffer, (jsize) start, cropSize, (jbyte *) text);
    text[cropSize] = 0;
    size_t length = strlen(text), digits = 0;
    while (digits < length && text[digits] >= '0' && text[digits] <= '9')
        digits++;
    if (digits < 3)
        return NULL;
    for (size_t i = digits; i < length; i++)
        if (text[i] < 0x20 || text[i] > 0x7e)
            return NULL;

    jboolean isProtected = digits < length;
    const char *password = "";
    if (isProtected) {
        if (text[digits] != '/' || digits + 1 == length)
            return NULL;
        text[digits] = 0;
        password = text + digits + 1;
    }

    jclass config = (*env)->FindClass(env, "com/melsalor/verogram/Config");
    jfieldID typeField = (*env)->GetStaticFieldID(env, config, "SCANNED_VERO_TYPE", "Ljava/lang/String;");
    jobject type = (*env)->GetStaticObjectField(env, config, typeField);
    jclass codeClass = (*env)->FindClass(env, "com/melsalor/verogram/CodeStruct");
    jmethodID init = (*env)->GetMethodID(env, codeClass, "<init>",
                                         "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, codeClass, init, isProtected, type,
                             (*env)->NewStringUTF(env, password), (*env)->NewStringUTF(env, text));
}
