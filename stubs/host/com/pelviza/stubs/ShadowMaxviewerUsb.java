package com.pelviza.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.pelviza.stubs.ShadowMaxviewerCommunicator.record;

/**
 * Stands in for the USB and disk redirection of the native library "cldrc" (the natives of
 * MaxviewerUsb), which cannot be had. A Robolectric shadow: it records each call in
 * ShadowMaxviewerCommunicator.calls and refuses a device it cannot take.
 */
@Implements(className = "com.pelviza.maxviewer.MaxviewerUsb", isInAndroidSdk = false)
public class ShadowMaxviewerUsb {

    @Implementation
    protected static void diskmapStart(String host, String port, String vmIp, String vmUuid, String path, String diskMode, int diskQos) {
        record("diskmapStart", host, port, vmIp, vmUuid, path, diskMode, diskQos);
    }

    /** Negative for a device it cannot take (no descriptor or no host). */
    @Implementation
    protected int RedirectStart(int fd, String host, String port, String vmIp, String vmUuid) {
        record("RedirectStart", fd, host, port, vmIp, vmUuid);
        if (fd < 0 || host == null) return -1;
        return 0;
    }

    @Implementation
    protected static void diskmapStop(String path) {
        record("diskmapStop", path);
    }

    @Implementation
    protected void RedirectStopAll() {
        record("RedirectStopAll");
    }
}
