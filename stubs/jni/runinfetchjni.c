/*
 * Stand-in for the device's runinfetchjni library, the natives behind RunInFetch, for the host.
 * The folder named by the RUNINTEST_DEVICE_DIR setting stands for the device's driver nodes: each
 * query copies the file of its name into the caller's buffer (up to the buffer's length) and
 * returns the byte count, 0 when the file is missing. On and Off write 1 or 0 into the sensor's
 * enable file there and return 1, or 0 when they can't.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *node(const char *name, const char *mode) {
    const char *dir = getenv("RUNINTEST_DEVICE_DIR");
    char path[4096];
    if (dir == NULL) {
        return NULL;
    }
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return fopen(path, mode);
}

static jint query(JNIEnv *env, jbyteArray data, const char *name) {
    FILE *f = node(name, "rb");
    if (f == NULL) {
        return 0;
    }
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    size_t n = fread(buf, 1, (*env)->GetArrayLength(env, data), f);
    fclose(f);
    (*env)->ReleaseByteArrayElements(env, data, buf, 0);
    return (jint) n;
}

static jint power(const char *name, const char *value) {
    FILE *f = node(name, "w");
    if (f == NULL) {
        return 0;
    }
    int written = fputs(value, f) >= 0;
    return fclose(f) == 0 && written;
}

#define NATIVE(method) \
    JNIEXPORT jint JNICALL Java_com_obvonor_runintest_RunInFetch_deviceInfo_1##method( \
        JNIEnv *env, jclass cls, jbyteArray data, jint size)
#define QUERY(method, file) NATIVE(method) { return query(env, data, file); }
#define POWER(method, file, value) NATIVE(method) { return power(file, value); }

QUERY(getLcdInfo, "lcd_info")
QUERY(getTpInfo, "tp_info")
QUERY(getFlashInfo, "flash_info")
QUERY(getBackCameraInfo, "back_camera_info")
QUERY(getFrontCameraInfo, "front_camera_info")
QUERY(getBTInfo, "bt_info")
QUERY(getWifiInfo, "wifi_info")
QUERY(getFmInfo, "fm_info")
QUERY(getAcceleInfo, "accele_info")
QUERY(getAlspsInfo, "alsps_info")
QUERY(getGyroInfo, "gyro_info")
QUERY(getMagnetoInfo, "magneto_info")
QUERY(getAlsRawData, "als_raw_data")
QUERY(getPsRawData, "ps_raw_data")
QUERY(getGsensorRawData, "gsensor_raw_data")
QUERY(getMagRawData, "mag_raw_data")
POWER(AlspsOn, "alsps_enable", "1")
POWER(AlspsOff, "alsps_enable", "0")
POWER(MagOn, "mag_enable", "1")
POWER(MagOff, "mag_enable", "0")
