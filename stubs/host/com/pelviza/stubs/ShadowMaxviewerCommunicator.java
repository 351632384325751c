package com.pelviza.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelviza.maxviewer.MaxviewerCommunicator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stands in for the native streaming library "cldrc" (the natives of MaxviewerCommunicator), which
 * cannot be had: it talks to a remote desktop's streamer. A Robolectric shadow: ClientConnect
 * plays a session (decoder set up at the asked size, fake H.264 frames every 33 ms) until it is
 * disconnected or dropLink ends it; input calls are recorded in calls.
 */
@Implements(className = "com.pelviza.maxviewer.MaxviewerCommunicator", isInAndroidSdk = false)
public class ShadowMaxviewerCommunicator {

    public record Call(String name, List<Object> args) {
    }

    /** Every native call made, in order. */
    public static final List<Call> calls = new CopyOnWriteArrayList<>();

    static final int BUFFERS = 4;
    private static final String MAGIC = "cldrc;";
    private static final List<Session> live = new CopyOnWriteArrayList<>();
    private static final AtomicReference<Integer> refuseNext = new AtomicReference<>();
    private static final AtomicInteger framesSent = new AtomicInteger();
    private static final AtomicInteger bytesSent = new AtomicInteger();
    private static volatile boolean latencyOn;
    private static volatile long inputNanos;
    private static volatile int latencyMs = -1;
    private static volatile int lastResult;

    private volatile Session session;

    static final class Session {
        private Integer result;
        private final AtomicReference<int[]> resize = new AtomicReference<>();

        synchronized void end(int code) {
            if (result == null) {
                result = code;
                notifyAll();
            }
        }

        /** The end code, or null if the session is still running after ms (0 = wait for the end). */
        synchronized Integer waitEnd(long ms) {
            try {
                if (ms == 0) {
                    while (result == null) wait();
                } else if (result == null) {
                    wait(ms);
                }
            } catch (InterruptedException e) {
                return -1;
            }
            return result;
        }
    }

    public static void reset() {
        dropLink(0);
        calls.clear();
        refuseNext.set(null);
        framesSent.set(0);
        bytesSent.set(0);
        latencyOn = false;
        inputNanos = 0;
        latencyMs = -1;
    }

    /** The link of every running session drops: their ClientConnect returns code. */
    public static void dropLink(int code) {
        for (Session s : live) s.end(code);
    }

    /** The next ClientConnect fails at once with code (the server refused it). */
    public static void refuseNext(int code) {
        refuseNext.set(code);
    }

    public static boolean sessionRunning() {
        return !live.isEmpty();
    }

    public static int framesSent() {
        return framesSent.get();
    }

    public static int bytesSent() {
        return bytesSent.get();
    }

    public static List<Call> calls(String name) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls) if (c.name().equals(name)) out.add(c);
        return out;
    }

    /**
     * Calls a static callback of MaxviewerCommunicator, private ones too, as JNI would. After the
     * streamer's another-user and log-off requests the server ends the session with that reason.
     */
    public static Object callback(String name, Object... args) {
        for (Method m : MaxviewerCommunicator.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(null, args);
                    if (name.equals("cldStreamerReqAnotherUserLogin")) dropLink(6);
                    if (name.equals("cldStreamerReqLogoff")) dropLink(8);
                    return r;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException("no callback " + name);
    }

    static void record(String name, Object... args) {
        calls.add(new Call(name, Arrays.asList(args)));
    }

    private static void input(String name, Object... args) {
        record(name, args);
        if (inputNanos == 0) inputNanos = System.nanoTime();
    }

    private static String orEmpty(String v) {
        return v == null ? "" : v;
    }

    /** A fake H.264 access unit: SPS, PPS and IDR every 30th frame (300 bytes), else a P slice (64). */
    static byte[] frame(int n) {
        byte[] head = n % 30 == 0
                ? new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88}
                : new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9a};
        byte[] nal = new byte[n % 30 == 0 ? 300 : 64];
        System.arraycopy(head, 0, nal, 0, head.length);
        for (int i = head.length; i < nal.length; i++) nal[i] = (byte) (n + i);
        return nal;
    }

    private static void sendFrame(int n) {
        ByteBuffer buf = MaxviewerCommunicator.DecoderGetInputBuffer(n % BUFFERS);
        if (buf == null) return;
        byte[] f = frame(n);
        buf.clear();
        buf.put(f);
        MaxviewerCommunicator.DecoderQueueInputBuffer(n % BUFFERS);
        framesSent.incrementAndGet();
        bytesSent.addAndGet(f.length);
        long t = inputNanos;
        if (t != 0) {
            inputNanos = 0;
            if (latencyOn) latencyMs = (int) ((System.nanoTime() - t) / 1000000);
        }
    }

    @Implementation
    protected int ClientConnect(String address, String port, String username, String password, String domain,
                                String ca_cert_path, String private_key_path, boolean sound, String usbrules, int width, int height, int refreshRate,
                                boolean multiusermode, int quality, boolean forward, String forward_vm_ip, int hw_decode, int qos, int vm_class, String vm_uuid,
                                int type, String token) {
        record("ClientConnect", address, port, username, width, height, refreshRate, quality, forward, forward_vm_ip, vm_uuid, type, token);
        Integer refused = refuseNext.getAndSet(null);
        if (refused != null) return lastResult = refused;
        Session s = new Session();
        session = s;
        live.add(s);
        Integer code;
        try {
            if (type == MaxviewerCommunicator.CONNECT_TYPE_INPUT) {
                callback("InputConnect");
                code = s.waitEnd(0);
            } else {
                MaxviewerCommunicator.DecoderInit(width, height, 0, BUFFERS, 0);
                int n = 0;
                while ((code = s.waitEnd(33)) == null) {
                    int[] size = s.resize.getAndSet(null);
                    if (size != null) {
                        MaxviewerCommunicator.DecoderInit(size[0], size[1], 0, BUFFERS, 0);
                        n = 0;
                    }
                    sendFrame(n++);
                }
                MaxviewerCommunicator.DecoderUninit();
            }
        } finally {
            live.remove(s);
        }
        return lastResult = code;
    }

    @Implementation
    protected void ClientDisconnectRequest() {
        record("ClientDisconnectRequest");
        if (session != null) session.end(0);
    }

    @Implementation
    protected void ClientDisconnect() {
        record("ClientDisconnect");
        if (session != null) session.end(0);
    }

    @Implementation
    protected static String QRcodeEncrypt(String value) {
        if (value == null) return null;
        return Base64.getUrlEncoder().withoutPadding().encodeToString((MAGIC + value).getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String QRcodeDecrypt(String value) {
        if (value == null) return null;
        try {
            String text = new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8);
            return text.startsWith(MAGIC) ? text.substring(MAGIC.length()) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "cldmind:" + the code of the current session: ip;forwardAddress;forwardPort;uuid;token. */
    @Implementation
    protected static String RemoteDesktopQRcodeGet() {
        MaxviewerCommunicator c = MaxviewerCommunicator.communicator;
        if (c == null) return null;
        String ip = c.forward ? c.forward_vm_ip : c.connect_ip;
        String text = orEmpty(ip) + ";" + (c.forward ? orEmpty(c.connect_ip) : "") + ";" + (c.forward ? orEmpty(c.connect_port) : "")
                + ";" + orEmpty(c.vm_uuid) + ";" + orEmpty(c.token);
        return "cldmind:" + QRcodeEncrypt(text);
    }

    /** Draws the cursor (a white triangle of width x height) into the bitmap. */
    @Implementation
    protected void UpdateCursorBitmap(Bitmap bitmap, int width, int height, int bitmapWidth, int bitmapHeight) {
        record("UpdateCursorBitmap", width, height, bitmapWidth, bitmapHeight);
        bitmap.eraseColor(Color.TRANSPARENT);
        int h = Math.min(height, bitmap.getHeight()), w = Math.min(width, bitmap.getWidth());
        for (int y = 0; y < h; y++)
            for (int x = 0; x <= y * w / h && x < w; x++) bitmap.setPixel(x, y, Color.WHITE);
    }

    @Implementation
    protected int MouseRelativeEvent(int buttonflags, int dx, int dy) {
        input("MouseRelativeEvent", buttonflags, dx, dy);
        return live.contains(session) ? 0 : -1;
    }

    @Implementation
    protected int MouseAbsoluteEvent(int buttonflags, int absx, int absy) {
        input("MouseAbsoluteEvent", buttonflags, absx, absy);
        return live.contains(session) ? 0 : -1;
    }

    @Implementation protected void KeyEvent(boolean down, int keycode, boolean ctrl, boolean alt, boolean shift) { input("KeyEvent", down, keycode, ctrl, alt, shift); }

    /** The streamer changes the desktop size: the running session sets the decoder up again. */
    @Implementation
    protected void MonitorConfigUpdate(int monitor_id, int configuration_id) {
        record("MonitorConfigUpdate", monitor_id, configuration_id);
        if (session != null) session.resize.set(new int[]{monitor_id, configuration_id});
    }

    @Implementation protected void StreamerRestart(int at_once_flag) { record("StreamerRestart", at_once_flag); }
    @Implementation protected void StreamerCursorCapture(int enable) { record("StreamerCursorCapture", enable); }

    /** Ms from the first input after a frame to the next frame sent; -1 before one or when off. */
    @Implementation protected int LatencyTestGet() { return latencyOn ? latencyMs : -1; }

    @Implementation protected void LatencyTestStart() { record("LatencyTestStart"); latencyOn = true; }

    /** No cursor-capture driver here. */
    @Implementation protected int DriverCursorCpatureCheck() { return -1; }
    @Implementation protected void DriverCursorCpatureInit() { record("DriverCursorCpatureInit"); }
    @Implementation protected void DriverCursorCpatureUninit() { record("DriverCursorCpatureUninit"); }
    @Implementation protected void DriverCursorCpatureStart() { record("DriverCursorCpatureStart"); }
    @Implementation protected void DriverCursorCpatureStop() { record("DriverCursorCpatureStop"); }
    @Implementation protected int CldAuthResultGet() { return lastResult; }
    @Implementation protected int CldAuthSessionStateGet() { return live.isEmpty() ? 0 : 1; }
    @Implementation protected int CldAuthErrorTypeGet() { return lastResult == 0 ? 0 : 1; }
    @Implementation protected int CldAuthErrorCodeGet() { return lastResult; }
    @Implementation protected void GamepadAdd(int deviceNumber, int index, int type) { record("GamepadAdd", deviceNumber, index, type); }
    @Implementation protected void GamepadRemove(int deviceNumber) { record("GamepadRemove", deviceNumber); }
    @Implementation protected void GamepadXbox360(int deviceNumber, int buttonbits, int lx, int ly, int rx, int ry, int lt, int rt) { input("GamepadXbox360", deviceNumber, buttonbits, lx, ly, rx, ry, lt, rt); }
    @Implementation protected void GamepadDS4(int deviceNumber, int buttonbits, int lx, int ly, int rx, int ry, int lt, int rt, int touch_event) { input("GamepadDS4", deviceNumber, buttonbits, lx, ly, rx, ry, lt, rt, touch_event); }
    @Implementation protected void StreamerSetUserUuid(String uuid) { record("StreamerSetUserUuid", uuid); }
    @Implementation protected void StreamerSetDisplayClientUuid(String uuid) { record("StreamerSetDisplayClientUuid", uuid); }
}
