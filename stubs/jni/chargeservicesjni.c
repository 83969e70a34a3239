/*
 * Stand-in for the device's chargeservicesjni library, the natives behind ChargeServices, for the
 * host. Charging is switched by writing 1 (on) or 0 (off) into the file "charger" of the folder
 * named by the RUNINTEST_DEVICE_DIR setting; each call returns 1, or 0 when it can't write.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jint charger(const char *value) {
    const char *dir = getenv("RUNINTEST_DEVICE_DIR");
    char path[4096];
    if (dir == NULL) {
        return 0;
    }
    snprintf(path, sizeof path, "%s/charger", dir);
    FILE *f = fopen(path, "w");
    if (f == NULL) {
        return 0;
    }
    int written = fputs(value, f) >= 0;
    return fclose(f) == 0 && written;
}

JNIEXPORT jint JNICALL Java_com_obvonor_runintest_ChargeServices_StartCharger(JNIEnv *env, jclass cls) {
    return charger("1");
}

JNIEXPORT jint JNICALL Java_com_obvonor_runintest_ChargeServices_StopCharger(JNIEnv *env, jclass cls) {
    return charger("0");
}
