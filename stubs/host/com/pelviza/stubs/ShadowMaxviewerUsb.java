package com.pelviza.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.pelviza.stubs.ShadowMaxviewerCommunicator.record;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the USB and disk redirection of the native library "cldrc" (the natives of
 * MaxviewerUsb), which cannot be had. A Robolectric shadow: it keeps the redirected device
 * descriptors and mapped disk paths, and records each call in ShadowMaxviewerCommunicator.calls.
 */
@Implements(className = "com.pelviza.maxviewer.MaxviewerUsb", isInAndroidSdk = false)
public class ShadowMaxviewerUsb {

    public static final Set<Integer> redirects = ConcurrentHashMap.newKeySet();
    public static final Set<String> diskmaps = ConcurrentHashMap.newKeySet();

    static void reset() {
        redirects.clear();
        diskmaps.clear();
    }

    @Implementation
    protected static void diskmapInit() {
        record("diskmapInit");
    }

    @Implementation
    protected static void diskmapStart(String host, String port, String vmIp, String vmUuid, String path, String diskMode, int diskQos) {
        record("diskmapStart", host, port, vmIp, vmUuid, path, diskMode, diskQos);
        diskmaps.add(path);
    }

    /** Negative for a device it cannot take (no descriptor or no host). */
    @Implementation
    protected int RedirectStart(int fd, String host, String port, String vmIp, String vmUuid) {
        record("RedirectStart", fd, host, port, vmIp, vmUuid);
        if (fd < 0 || host == null) return -1;
        redirects.add(fd);
        return 0;
    }

    @Implementation
    protected static void diskmapStop(String path) {
        record("diskmapStop", path);
        diskmaps.remove(path);
    }

    @Implementation
    protected void RedirectStopAll() {
        record("RedirectStopAll");
        redirects.clear();
    }

    @Implementation
    protected static void diskmapStopAll() {
        record("diskmapStopAll");
        diskmaps.clear();
    }
}
