/*
 * Starts a real session activity, feeds it made-up touch, mouse, key and gamepad events, and
 * checks what reached the native communicator. sent() reduces the shadow's call log to a short
 * string and clears it, so each assertion sees only the calls since the previous check. session()
 * starts RemoteCanvasActivity and waits for streaming. The last test starts RemoteInputActivity
 * instead, so touch() sends to whichever activity is stored in field in. raw() and ev() build
 * multi-pointer MotionEvents, reusing the latest ACTION_DOWN time so moves and ups belong to the
 * same gesture.
 */
package com.pelviza.input;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.*;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelviza.activity.RemoteCanvasActivity;
import com.pelviza.activity.RemoteInputActivity;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.stubs.ShadowMaxviewerCommunicator;
import com.pelviza.vegarena.R;
import com.pelviza.websocket.ConnectParseBean;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Input of a session reaching the desktop: 800x450 display, 1600x900 remote (remote = 2 x display). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-normal")
public class InputJobsTest {
    /**
     * Event source values, also used to pick the pointer tool type in raw().
     */
    static final int TOUCH = InputDevice.SOURCE_TOUCHSCREEN, MOUSE = InputDevice.SOURCE_MOUSE;
    static final int PD1 = ACTION_POINTER_DOWN | (1 << 8), PU1 = ACTION_POINTER_UP | (1 << 8);
    /**
     * Holds whichever activity the test started, so end() can tear down either kind.
     */
    ActivityController<? extends Activity> ac;
    RemoteCanvasActivity a;
    Activity in;
    /**
     * Down time of the most recent ACTION_DOWN built by raw(), shared by all later events until
     * the next down.
     */
    static long down;

    @Before
    public void reset() {
        ShadowMaxviewerCommunicator.reset();
    }

    @After
    public void end() {
        // finish() is called before destroy so the activity's own finishing path runs too.
        ac.get().finish();
        ac.pause().stop().destroy();
    }

    static void until(BooleanSupplier ok) {
        // Up to 500 rounds: run due main-looper tasks, advance Robolectric's clock 10 ms, and
        // sleep 10 ms of real time so background threads can progress.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Fails if the condition is still false after the last round.
        assertTrue(ok.getAsBoolean());
    }

    static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that come due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    String session() {
        ConnectParseBean b = new ConnectParseBean();
        b.ip = "127.0.0.1";
        b.uuid = "vm1";
        ac = Robolectric.buildActivity(RemoteCanvasActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RemoteCanvasActivity.class).putExtra("parameter", b).putExtra("ShareConnect", false)).setup();
        in = a = (RemoteCanvasActivity) ac.get();
        ac.windowFocusChanged(true);
        SurfaceView sv = surface();
        // Robolectric's fake surface holder does not fire callbacks, so surfaceCreated is called
        // by hand to start the stream.
        for (SurfaceHolder.Callback cb : Shadows.shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        until(() -> !ShadowMaxviewerCommunicator.calls("StreamerRestart").isEmpty());
        // Returns the startup calls and clears them, so tests can check for startup-only calls
        // such as GamepadAdd.
        return sent();
    }

    SurfaceView surface() {
        return (SurfaceView) ((FrameLayout) a.findViewById(R.id.FrameLayout_canvas)).getChildAt(0);
    }

    /** What reached the native library since the last call, e.g. "Abs[0 200 100]". */
    static String sent() {
        StringBuilder s = new StringBuilder();
        for (ShadowMaxviewerCommunicator.Call c : ShadowMaxviewerCommunicator.calls)
            s.append(c.name().replace("MouseAbsoluteEvent", "Abs").replace("MouseRelativeEvent", "Rel")
                    .replace("GamepadXbox360", "Pad")).append(c.args());
        ShadowMaxviewerCommunicator.calls.clear();
        // List commas become spaces, so "[0, 200, 100]" reads "[0 200 100]".
        return s.toString().replace(", ", " ");
    }

    static MotionEvent raw(int action, int src, int buttons, int device, MotionEvent.PointerCoords... pc) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pc.length];
        for (int i = 0; i < pc.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids match their indexes, so pointer i of a later event is the same finger.
            pp[i].id = i;
            pp[i].toolType = src == MOUSE ? TOOL_TYPE_MOUSE : TOOL_TYPE_FINGER;
        }
        long t = SystemClock.uptimeMillis();
        if (action == ACTION_DOWN) down = t;
        // Precision 1, edge flags 0 and flags 0. The device id lets key and axis events be matched
        // to a registered gamepad.
        return obtain(down, t, action, pc.length, pp, pc, 0, buttons, 1, 1, device, 0, src, 0);
    }

    static MotionEvent.PointerCoords at(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        // Pressure 1 gives every made-up contact the same nonzero pressure.
        c.pressure = 1;
        return c;
    }

    MotionEvent ev(int action, int src, int buttons, float... xy) {
        // xy holds x,y pairs; any odd trailing value is dropped.
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pc.length; i++) pc[i] = at(xy[2 * i], xy[2 * i + 1]);
        return raw(action, src, buttons, 0, pc);
    }

    void touch(int action, float... xy) {
        in.dispatchTouchEvent(ev(action, TOUCH, 0, xy));
    }

    void tap(float x, float y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
        // 400 ms of idling lets delayed work from the tap run before the next gesture starts.
        idle(400);
    }

    void fingers(int n, float x, float y, float dx, float dy) {
        float[] p = new float[2 * n];
        // Fingers start 100 px apart along x at the same y, e.g. n=2 at (300, 200) gives (300,
        // 200) and (400, 200).
        for (int i = 0; i < n; i++) { p[2 * i] = x + 100 * i; p[2 * i + 1] = y; }
        touch(ACTION_DOWN, p[0], p[1]);
        // Pointer i joins with the first i coordinate pairs and index i-1 in the action's
        // pointer-index bits.
        for (int i = 2; i <= n; i++) touch(ACTION_POINTER_DOWN | ((i - 1) << 8), java.util.Arrays.copyOf(p, 2 * i));
        for (int k = 1; k <= 10 && (dx != 0 || dy != 0); k++) {
            // With dy == 0 the first finger moves dx and the others -dx, so dx=-10 spreads two
            // fingers from 100 px to 300 px apart over ten moves. With dy != 0 the x signs flip,
            // and every finger moves dy.
            for (int i = 0; i < n; i++) { p[2 * i] += dx * (i == 0 ? 1 : -1) * (dy == 0 ? 1 : -1); p[2 * i + 1] += dy; }
            touch(ACTION_MOVE, p);
        }
        // Pointers leave in reverse order, highest index first, and each up event still carries
        // that pointer's coordinates.
        for (int i = n; i >= 2; i--) touch(ACTION_POINTER_UP | ((i - 1) << 8), java.util.Arrays.copyOf(p, 2 * i));
        touch(ACTION_UP, p[0], p[1]);
        idle(400);
    }

    @Test
    public void touchGesturesInTouchMode() {
        session();
        tap(100, 50);
        // Remote coordinates are twice the display ones: (100, 50) becomes 200 100, with a move
        // (0), a press (1) and a release (0).
        assertEquals("Abs[0 200 100]Abs[1 200 100]Abs[0 200 100]", sent());
        touch(ACTION_DOWN, 100, 50);
        touch(ACTION_UP, 100, 50);
        idle(50);
        tap(100, 50);
        // Two taps 50 ms apart must send two presses. The split counts each "Abs[1" occurrence.
        assertEquals(2, sent().split("Abs\\[1").length - 1);
        touch(ACTION_DOWN, 100, 100);
        idle(600);
        touch(ACTION_MOVE, 150, 120);
        touch(ACTION_UP, 150, 120);
        // Holding still for 600 ms before moving turns the move into a drag with button 1 held
        // from (200, 200) to (300, 240).
        assertEquals("Abs[0 200 200]Abs[1 200 200]Abs[1 300 240]Abs[0 300 240]", sent());
        fingers(2, 300, 200, 0, 0);
        // A two-finger tap presses 2 at 700 400, which is twice the fingers' midpoint (350, 200).
        assertEquals("Abs[0 700 400]Abs[2 700 400]Abs[0 700 400]", sent());
        fingers(2, 300, 100, 0, 20);
        String wheel = sent();
        // Two fingers moving down scroll with 8, never 16, the value a negative mouse VSCROLL
        // gives in mouseAndCapturedPointer.
        assertTrue(wheel, wheel.startsWith("Abs[0 700 200]Abs[8 700 200]") && !wheel.contains("Abs[16"));
        fingers(2, 300, 200, -10, 0);
        // Spreading two fingers zooms the surface wider than 1200 px on an 800 px display.
        assertTrue(surface().getLayoutParams().width > 1200);
        float panned = surface().getTranslationX();
        touch(ACTION_DOWN, 300, 200);
        for (int i = 1; i <= 10; i++) touch(ACTION_MOVE, 300 - 10 * i, 200);
        touch(ACTION_UP, 200, 200);
        idle(400);
        assertTrue(surface().getTranslationX() < panned);
        // While zoomed, a one-finger drag pans the surface left and sends nothing to the remote.
        assertEquals("", sent());
        fingers(3, 300, 200, 0, 0);
        // A three-finger tap switches the mode label to mouse_format without sending any input.
        assertEquals(a.getString(R.string.mouse_format), ((TextView) a.findViewById(R.id.tv_mouse_txt)).getText().toString());
        assertEquals("", sent());
    }

    @Test
    public void softMouseMovesAcceleratedAndClamped() {
        session();
        // A tap at the display center puts the remote pointer at 800 450 before mouse mode is
        // turned on.
        tap(400, 225);
        sent();
        a.findViewById(R.id.ll_mouse).performClick();
        // The soft cursor overlay is the canvas frame's second child.
        View cursor = ((FrameLayout) a.findViewById(R.id.FrameLayout_canvas)).getChildAt(1);
        assertEquals(View.VISIBLE, cursor.getVisibility());
        touch(ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 10; i++) touch(ACTION_MOVE, 100 + 5 * i, 100);
        touch(ACTION_UP, 150, 100);
        // Ten 5 px moves must give exactly these five absolute moves from 800. The overlay then
        // sits at half the remote x: 858 / 2 = 429.
        assertEquals("Abs[0 802 450]Abs[0 816 450]Abs[0 830 450]Abs[0 844 450]Abs[0 858 450]", sent());
        assertEquals(429, cursor.getTranslationX(), 0);
        idle(400);
        touch(ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 6; i++) touch(ACTION_MOVE, 100 + 50 * i, 100 - 50 * i);
        touch(ACTION_UP, 400, 100);
        // A large move up and to the right is clamped at the remote's top-right corner 1598 0, and
        // the overlay at 1598 / 2 = 799.
        assertTrue(sent().endsWith("Abs[0 1598 0]"));
        assertEquals(799, cursor.getTranslationX(), 0);
        idle(400);
        tap(20, 400);
        // In mouse mode a tap clicks at the soft pointer's position, not where the finger touched.
        assertEquals("Abs[0 1598 0]Abs[1 1598 0]Abs[0 1598 0]", sent());
    }

    @Test
    public void mouseAndCapturedPointer() {
        session();
        a.dispatchGenericMotionEvent(ev(ACTION_HOVER_MOVE, MOUSE, 0, 50, 60));
        a.dispatchTouchEvent(ev(ACTION_DOWN, MOUSE, BUTTON_PRIMARY, 50, 60));
        // Mouse coordinates are doubled like touch ones: the hover at (50, 60) becomes 100 120.
        a.dispatchTouchEvent(ev(ACTION_UP, MOUSE, 0, 60, 60));
        MotionEvent.PointerCoords pc = at(60, 60);
        pc.setAxisValue(AXIS_VSCROLL, -2);
        a.dispatchGenericMotionEvent(raw(ACTION_SCROLL, MOUSE, 0, 0, pc));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            a.dispatchKeyEvent(new KeyEvent(t, t, action, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, MOUSE));
        assertEquals("Abs[0 100 120]Abs[1 100 120]Abs[0 120 120]Abs[0 120 120]Abs[16 120 120]Abs[16 120 120]"
                + "Abs[2 120 120]Abs[0 120 120]", sent());
        // Fires the cursor-update callback from a separate thread, then waits for that thread to
        // end.
        Thread hide = new Thread(() -> ShadowMaxviewerCommunicator.callback("OnCursorUpdate", 0, 0, 16, 16, 1, 0));
        hide.start();
        until(() -> !hide.isAlive());
        View frame = a.findViewById(R.id.FrameLayout_canvas);
        // Turns on pointer capture through the view root by reflection, so the frame accepts
        // captured pointer events.
        ReflectionHelpers.callInstanceMethod(frame.getViewRootImpl(), "dispatchPointerCaptureChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle(10);
        assertTrue(frame.dispatchCapturedPointerEvent(ev(ACTION_MOVE, InputDevice.SOURCE_MOUSE_RELATIVE, 0, 5, -3)));
        // Captured motion is sent as relative deltas exactly as given, with no doubling.
        assertEquals("Rel[0 5 -3]", sent());
    }

    @Test
    public void keyboardScanCodesAndReleaseAll() {
        session();
        long t = SystemClock.uptimeMillis();
        // Rows are {action, key code, meta state}. VOLUME_UP is the one key the activity must not
        // consume.
        int[][] keys = {{KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0}, {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, KeyEvent.META_META_ON}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0}};
        for (int[] k : keys)
            assertEquals(k[1] != KeyEvent.KEYCODE_VOLUME_UP, a.dispatchKeyEvent(new KeyEvent(t, t, k[0], k[1], 0, k[2], 1, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        // Ctrl+Shift+A becomes code 30 with two true modifier flags. VOLUME_UP sends nothing.
        assertEquals("KeyEvent[true 30 true false true]KeyEvent[true 331 false false false]KeyEvent[false 331 false false false]"
                + "KeyEvent[true 347 false false false]", sent());
        a.closeConnection();
        // Closing the connection first releases the keys still held, 30 and 347 but not the
        // already released 331, and then disconnects.
        assertTrue(sent().startsWith("KeyEvent[false 30 false false false]KeyEvent[false 347 false false false]ClientDisconnect"));
    }

    @Test
    public void realGamepadPluggedKeysAxesRumbleUnplugged() {
        // The pad is registered before session() so startup announces device 7 with a zeroed
        // state.
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        ((ShadowInputManager) Shadow.extract(im)).addInputDevice(new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        assertTrue(session().contains("GamepadAdd[7 0 0]Pad[7 0 0 0 0 0 0 0]"));
        long t = SystemClock.uptimeMillis();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(AXIS_X, 0.5f);
        pc.setAxisValue(AXIS_RZ, -1);
        pc.setAxisValue(AXIS_RTRIGGER, 1);
        assertTrue(a.dispatchGenericMotionEvent(raw(ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0, 7, pc)));
        a.communicator.gamepad.onInputDeviceRemoved(7);
        // Button A held gives 4096. Axis X 0.5 appears as 16384, AXIS_RZ -1 as 32767 and the right
        // trigger 1 as 255, and A stays set in the second report.
        assertEquals("Pad[7 4096 0 0 0 0 0 0]Pad[7 4096 16384 0 0 32767 0 255]GamepadRemove[7]", sent());
        ShadowMaxviewerCommunicator.callback("GamepadNotification", 200, 0, 0, 0, 1, 0);
        Vibrator v = a.getSystemService(Vibrator.class);
        assertTrue(Shadows.shadowOf(v).isVibrating());
        // A GamepadNotification callback with first argument 200 makes the device vibrate for 200
        // ms.
        assertEquals(200, Shadows.shadowOf(v).getMilliseconds());
    }

    void key(int id) {
        Rect r = new Rect();
        // Taps the view's on-screen center, using window coordinates as the activity receives
        // them.
        a.findViewById(id).getGlobalVisibleRect(r);
        touch(ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
        touch(ACTION_UP, r.exactCenterX(), r.exactCenterY());
    }

    @Test
    public void onScreenGamepad() {
        session();
        a.findViewById(R.id.ll_hand).performClick();
        idle(10);
        // Showing the on-screen pad adds virtual gamepad 255 with a zeroed state.
        assertEquals("GamepadAdd[255 0 0]Pad[255 0 0 0 0 0 0 0]", sent());
        Rect drawn = new Rect(), edited = new Rect();
        a.findViewById(R.id.iv_key_lt).getGlobalVisibleRect(drawn);
        a.findViewById(R.id.iv_edit_handler).performClick();
        idle(10);
        a.findViewById(R.id.iv_key_lt).getGlobalVisibleRect(edited);
        // Entering the layout editor must not move the LT button.
        assertEquals(drawn, edited);
        a.findViewById(R.id.tv_save_desk_key).performClick();
        idle(10);
        sent();
        for (int id : new int[]{R.id.iv_key_a, R.id.iv_key_lt, R.id.key_start, R.id.key_top}) key(id);
        // Each key sends its value and then all zeros: A 4096, LT trigger 255, start 16, top 1.
        assertEquals("Pad[255 4096 0 0 0 0 0 0]Pad[255 0 0 0 0 0 0 0]Pad[255 0 0 0 0 0 255 0]Pad[255 0 0 0 0 0 0 0]"
                + "Pad[255 16 0 0 0 0 0 0]Pad[255 0 0 0 0 0 0 0]Pad[255 1 0 0 0 0 0 0]Pad[255 0 0 0 0 0 0 0]", sent());
        touch(ACTION_DOWN, 300, 200);
        touch(ACTION_MOVE, 800, 200);
        touch(ACTION_UP, 800, 200);
        touch(ACTION_DOWN, 300, 200);
        touch(ACTION_UP, 300, 200);
        touch(ACTION_DOWN, 550, 150);
        touch(ACTION_MOVE, 450, 250);
        touch(ACTION_UP, 450, 250);
        // A drag right from (300, 200) gives stick value 32767, and a tap there without moving
        // gives 64. The 100,100 drag down-left gives -23170 on both axes, which is 32767/√2
        // rounded.
        assertEquals("Pad[255 0 32767 0 0 0 0 0]Pad[255 0 0 0 0 0 0 0]Pad[255 64 0 0 0 0 0 0]Pad[255 0 0 0 0 0 0 0]"
                + "Pad[255 0 0 0 -23170 -23170 0 0]Pad[255 0 0 0 0 0 0 0]", sent());
        a.findViewById(R.id.iv_finish_handler).performClick();
        idle(10);
        assertEquals("GamepadRemove[255]", sent());
    }

    @Test
    public void inputOnlyTouchpad() {
        // The input-only activity starts from scan data encrypted by the communicator, not from a
        // connection bean.
        ac = Robolectric.buildActivity(RemoteInputActivity.class, new Intent(RuntimeEnvironment.getApplication(), RemoteInputActivity.class)
                .putExtra("scanData", MaxviewerCommunicator.QRcodeEncrypt("127.0.0.1;;;vm1;tk"))).setup();
        in = ac.get();
        // Startup of this activity ends with GamepadAdd, so waiting for it means the session is
        // ready.
        until(() -> !ShadowMaxviewerCommunicator.calls("GamepadAdd").isEmpty());
        sent();
        tap(400, 200);
        touch(ACTION_DOWN, 400, 200);
        for (int i = 1; i <= 3; i++) touch(ACTION_MOVE, 400 + 10 * i, 200 - 5 * i);
        touch(ACTION_UP, 430, 185);
        idle(400);
        fingers(2, 400, 200, 0, 0);
        // Here input goes out as relative events: the tap presses and releases 1, the drag of (30,
        // -15) gives the two moves shown, and the two-finger tap presses 2.
        assertEquals("Rel[1 0 0]Rel[0 0 0]Rel[0 30 -15]Rel[0 15 -7]Rel[2 0 0]Rel[0 0 0]", sent());
    }
}
