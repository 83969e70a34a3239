/*
 * Exposes native device-info calls from the runinfetchjni library as public instance methods; each
 * public method forwards its buffer and size unchanged to one private static native method and
 * returns that method's int. The library is loaded in the static initializer when the class is
 * initialized. If loading fails, the error is logged and swallowed, so the class still initializes
 * and the failure only appears when a native method is called, as an UnsatisfiedLinkError.
 * Proximity_Activity treats a return of 0 from the on and off calls as failure.
 */
package com.obvonor.runintest;

import android.util.Log;

public class RunInFetch {
    private static final String TAG = "RunInFetch";

    /**
     * Each native takes a byte buffer owned by the caller and a size; what is written into the
     * buffer and what the int result means are defined by the native library, not here.
     */
    private static native int deviceInfo_getLcdInfo(byte[] data, int size);

    private static native int deviceInfo_getTpInfo(byte[] data, int size);

    private static native int deviceInfo_getFlashInfo(byte[] data, int size);

    private static native int deviceInfo_getBackCameraInfo(byte[] data, int size);

    private static native int deviceInfo_getFrontCameraInfo(byte[] data, int size);

    private static native int deviceInfo_getBTInfo(byte[] data, int size);

    private static native int deviceInfo_getWifiInfo(byte[] data, int size);

    private static native int deviceInfo_getFmInfo(byte[] data, int size);

    private static native int deviceInfo_getAcceleInfo(byte[] data, int size);

    private static native int deviceInfo_getAlspsInfo(byte[] data, int size);

    private static native int deviceInfo_getGyroInfo(byte[] data, int size);

    private static native int deviceInfo_getMagnetoInfo(byte[] data, int size);

    private static native int deviceInfo_getAlsRawData(byte[] data, int size);

    private static native int deviceInfo_getPsRawData(byte[] data, int size);

    private static native int deviceInfo_getGsensorRawData(byte[] data, int size);

    /**
     * The on and off calls come in pairs; Proximity_Activity calls engAlspsOn in onCreate and
     * engAlspsOff in onDestroy.
     */
    private static native int deviceInfo_AlspsOn(byte[] data, int size);

    private static native int deviceInfo_AlspsOff(byte[] data, int size);

    private static native int deviceInfo_MagOn(byte[] data, int size);

    private static native int deviceInfo_MagOff(byte[] data, int size);

    private static native int deviceInfo_getMagRawData(byte[] data, int size);

    /**
     * The wrappers hold no state, so any number of instances reach the same static natives.
     */
    public int engGetLcdInfo(byte[] buff, int size) {
	return deviceInfo_getLcdInfo(buff, size);
    }

    public int engGetTpInfo(byte[] buff, int size) {
	return deviceInfo_getTpInfo(buff, size);
    }

    public int engFlashInfo(byte[] buff, int size) {
	return deviceInfo_getFlashInfo(buff, size);
    }

    public int engBackCameraInfo(byte[] buff, int size) {
	return deviceInfo_getBackCameraInfo(buff, size);
    }

    public int engFrontCameraInfo(byte[] buff, int size) {
	return deviceInfo_getFrontCameraInfo(buff, size);
    }

    public int engBTInfo(byte[] buff, int size) {
	return deviceInfo_getBTInfo(buff, size);
    }

    public int engWifiInfo(byte[] buff, int size) {
	return deviceInfo_getWifiInfo(buff, size);
    }

    public int engFmInfo(byte[] buff, int size) {
	return deviceInfo_getFmInfo(buff, size);
    }

    public int engAcceleInfo(byte[] buff, int size) {
	return deviceInfo_getAcceleInfo(buff, size);
    }

    public int engAlspsInfo(byte[] buff, int size) {
	return deviceInfo_getAlspsInfo(buff, size);
    }

    public int engGyroInfo(byte[] buff, int size) {
	return deviceInfo_getGyroInfo(buff, size);
    }

    public int engMagnetoInfo(byte[] buff, int size) {
	return deviceInfo_getMagnetoInfo(buff, size);
    }

    public int engAlsRawData(byte[] buff, int size) {
	return deviceInfo_getAlsRawData(buff, size);
    }

    public int engPsRawData(byte[] buff, int size) {
	return deviceInfo_getPsRawData(buff, size);
    }

    public int engGsensorRawData(byte[] buff, int size) {
	return deviceInfo_getGsensorRawData(buff, size);
    }

    public int engAlspsOn(byte[] buff, int size) {
	return deviceInfo_AlspsOn(buff, size);
    }

    public int engAlspsOff(byte[] buff, int size) {
	return deviceInfo_AlspsOff(buff, size);
    }

    public int engMagOn(byte[] buff, int size) {
	return deviceInfo_MagOn(buff, size);
    }

    public int engMagOff(byte[] buff, int size) {
	return deviceInfo_MagOff(buff, size);
    }

    public int engGetMagRawData(byte[] buff, int size) {
	return deviceInfo_getMagRawData(buff, size);
    }

    static {
	// A static block runs once, before any method of the class runs, so every wrapper above can
	// rely on the library being bound if this load succeeded.
	try {
	    Log.d(TAG, "Load runinfetchjni ");
	    System.loadLibrary("runinfetchjni");
	} catch (UnsatisfiedLinkError e) {
	    // The error is not rethrown: creating RunInFetch still succeeds, and each native call then
	    // throws UnsatisfiedLinkError instead.
	    Log.d(TAG, "Load runinfetchjni failed");
	}
    }
}
