/*
 * Base for tests that need a live RemoteCanvasActivity session on an 800x480 landscape mdpi
 * screen, where dp and px are the same. Before each test it starts the activity with connection
 * codes, calls the surface callbacks by hand, and waits until the shadow communicator records a
 * StreamerRestart call. After each test it tears the activity down. The static call log is cleared
 * at both ends so tests don't see each other's calls. The rest are helpers for finding views,
 * clicking, confirming dialogs, building touch events and moving the main looper.
 */
package com.pelviza.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelviza.activity.RemoteCanvasActivity;
import com.pelviza.stubs.ShadowMaxviewerCommunicator;
import com.pelviza.vegarena.R;
import com.pelviza.websocket.ConnectParseBean;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A live session in RemoteCanvasActivity, opened as the home page does. */
@Config(qualifiers = "w800dp-h480dp-normal-land-mdpi")
abstract class SessionCase {
    /**
     * Set up again by connect() before every test; subclasses read the activity through a.
     */
    ActivityController<RemoteCanvasActivity> ctl;
    RemoteCanvasActivity a;

    @Before
    public void connect() {
        ShadowMaxviewerCommunicator.reset();
        ConnectParseBean b = new ConnectParseBean();
        b.ip = "127.0.0.1";
        b.uuid = "vm-1";
        b.machineCode = "123456789";
        b.verificationCode = "4321";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteCanvasActivity.class)
                .putExtra("parameter", b).putExtra("ShareConnect", false);
        ctl = Robolectric.buildActivity(RemoteCanvasActivity.class, i).setup().windowFocusChanged(true);
        a = ctl.get();
        SurfaceView sv = (SurfaceView) ((ViewGroup) v(R.id.FrameLayout_canvas)).getChildAt(0);
        // The fake surface holder fires no callbacks on its own, so surfaceCreated is called here
        // to let the activity begin streaming.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        waitFor(() -> !calls("StreamerRestart").isEmpty());
    }

    @After
    public void close() {
        ctl.pause().stop().destroy();
        ShadowMaxviewerCommunicator.reset();
    }

    /**
     * Calls that the shadow communicator recorded under one method name, in call order.
     */
    static List<ShadowMaxviewerCommunicator.Call> calls(String name) {
        return ShadowMaxviewerCommunicator.calls(name);
    }

    static String last(String name) {
        List<?> c = calls(name);
        // Returns "" when nothing was recorded, so assertions compare strings instead of failing
        // on an index.
        return c.isEmpty() ? "" : calls(name).get(c.size() - 1).args().toString();
    }

    static void waitFor(BooleanSupplier done) {
        // Limited by wall-clock time: up to 5 s, advancing the main looper 10 ms per round,
        // failing with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    static void idle() {
        // Runs only tasks already due on the main looper, without moving the clock.
        ShadowLooper.idleMainLooper();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the delayed tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    Fragment shown() {
        // A fragment that is in R.id.rl_drag but not visible counts as none, so a closed panel
        // reads as null.
        Fragment f = a.getFragmentManager().findFragmentById(R.id.rl_drag);
        return f != null && f.isVisible() ? f : null;
    }

    void click(int id) {
        // Fails the test unless the view had a click listener to run.
        assertTrue(v(id).performClick());
        idle();
    }

    static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static MotionEvent ev(int action, float x, float y) {
        // Single-pointer event with down and event time both set to now. Coordinates are relative
        // to whatever view gets the event.
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x, y));
        // Down and up at the same point with no pause between them, then the queued work runs.
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x, y));
        idle();
    }
}
