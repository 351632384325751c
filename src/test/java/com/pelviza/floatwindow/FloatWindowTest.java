/*
 * Checks the floating ball and arc menu that RemoteCanvasActivity adds to the WindowManager when a
 * connected session goes to the background. Each test resets the communicator shadow and allows
 * overlays. It connects by firing the surface callbacks and idling until the connect background
 * hides, then pauses and stops the activity and inspects the views Robolectric's window manager
 * holds. Taps go to a window's root at real coordinates, so the views' own touch handling decides
 * what was hit. The static FloatWindowSmallView.viewInL tells which side the ball is on, and so
 * which back button the arc uses. Restarting the activity must remove both windows.
 */
package com.pelviza.floatwindow;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelviza.activity.RemoteCanvasActivity;
import com.pelviza.fragment.DeskHandlerFragment;
import com.pelviza.fragment.ShareFragment;
import com.pelviza.stubs.ShadowMaxviewerCommunicator;
import com.pelviza.vegarena.R;
import com.pelviza.websocket.ConnectParseBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The floating window a kept session shows in the background, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    ActivityController<RemoteCanvasActivity> ctl;
    RemoteCanvasActivity act;
    Application app;

    @Before
    public void setUp() {
        ShadowMaxviewerCommunicator.reset();
        // Overlays are allowed by default; noBallUnlessKeptAndAllowed turns the permission off for
        // one case.
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // ctl is null when a test built no activity.
        if (ctl != null) ctl.pause().stop().destroy();
        ShadowMaxviewerCommunicator.reset();
    }

    List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view currently added to the app's WindowManager, read through its shadow.
        return ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews();
    }

    void open() {
        // The launch intent carries an empty ConnectParseBean and ShareConnect false.
        ctl = Robolectric.buildActivity(RemoteCanvasActivity.class, new Intent(app, RemoteCanvasActivity.class)
                .putExtra("parameter", new ConnectParseBean()).putExtra("ShareConnect", false)).setup();
        act = ctl.windowFocusChanged(true).get();
    }

    void connect() {
        open();
        SurfaceView sv = (SurfaceView) ((ViewGroup) act.findViewById(R.id.FrameLayout_canvas)).getChildAt(0);
        // Robolectric creates no real surface, so each registered callback is told by hand that
        // one was created.
        for (SurfaceHolder.Callback cb : Shadows.shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(sv.getHolder());
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds, waiting for the
        // connect background to hide; the assert below fails if it never does.
        for (int n = 0; n < 1000 && act.findViewById(R.id.iv_connect_bg).getVisibility() == View.VISIBLE; n++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        assertEquals(View.GONE, act.findViewById(R.id.iv_connect_bg).getVisibility());
    }

    <T extends View> T window(Class<T> c) {
        // Idles first so window adds and removes that are still posted have happened.
        ShadowLooper.idleMainLooper();
        // Returns the first window of the asked class, or null if none is shown.
        for (View v : windows()) if (c.isInstance(v)) return c.cast(v);
        return null;
    }

    /** A finger tap on target, dispatched to its window's root as the system would. */
    static void tap(View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The target's centre in window coordinates, which is what the root's dispatch expects.
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = target.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a tap, not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    FloatWindowBigView openBig() {
        tap(window(FloatWindowSmallView.class));
        // Tapping the ball removes it and shows the big menu in its place.
        assertNull(window(FloatWindowSmallView.class));
        return window(FloatWindowBigView.class);
    }

    /** The five arc buttons sit on one circle round the shown back button, on the given side of it. */
    static void assertArc(FloatWindowBigView big, boolean right) {
        // With right, back is the centre and back_r must be gone; otherwise the reverse.
        View back = big.findViewById(right ? R.id.back : R.id.back_r);
        assertEquals(View.GONE, big.findViewById(right ? R.id.back_r : R.id.back).getVisibility());
        float cx = back.getX() + back.getWidth() / 2f, cy = back.getY() + back.getHeight() / 2f;
        for (int id : new int[]{R.id.close_2, R.id.close_3, R.id.close_4, R.id.close_5}) {
            View b = big.findViewById(id);
            float dx = b.getX() + b.getWidth() / 2f - cx, dy = b.getY() + b.getHeight() / 2f - cy;
            // Each centre must lie 58 pixels from the back button's centre, within 1.5.
            assertEquals(58, Math.hypot(dx, dy), 1.5);
            // The sign of dx puts the button on the asked side of the back button.
            assertTrue(right ? dx > 0 : dx < 0);
        }
    }

    void comeBack() {
        // Bringing the activity back runs restart, start and resume, after which neither window
        // may remain.
        ctl.restart().start().resume();
        assertNull(window(FloatWindowSmallView.class));
        assertNull(window(FloatWindowBigView.class));
    }

    @Test
    public void backgroundShowsBallTapOpensArcBackReturns() {
        connect();
        // While the screen is in the foreground, no ball is shown.
        assertNull(window(FloatWindowSmallView.class));
        ctl.pause().stop();
        FloatWindowBigView big = openBig();
        // The arc's side is read from the static flag the ball keeps.
        assertArc(big, FloatWindowSmallView.viewInL);
        tap(big.findViewById(FloatWindowSmallView.viewInL ? R.id.back : R.id.back_r));
        assertNull(window(FloatWindowBigView.class));
        assertNotNull(window(FloatWindowSmallView.class));
        comeBack();
    }

    @Test
    public void bigButtonsDoWhatTheSessionsOwnButtonsDo() {
        connect();
        String mouse = act.getString(R.string.mouse_format), touch = act.getString(R.string.touch_format);
        TextView mode = act.findViewById(R.id.tv_mouse_txt);
        String before = mode.getText().toString();
        for (int id : new int[]{R.id.close_1, R.id.close_3, R.id.close_5, R.id.close_2, R.id.close_4}) {
            // Each round sends the screen to the background, taps one arc button, then brings the
            // screen back.
            ctl.pause().stop();
            while (Shadows.shadowOf(app).getNextStartedActivity() != null) ;
            tap(openBig().findViewById(id));
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(RemoteCanvasActivity.class.getName(), next.getComponent().getClassName());
            // The tap reopens RemoteCanvasActivity with REORDER_TO_FRONT, not as a new instance.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            comeBack();
            ShadowLooper.idleMainLooper();
            Fragment f = act.getFragmentManager().findFragmentById(R.id.rl_drag);
            // close_1 leaves no panel, close_3 shows keyboard_temp, and close_5 flips between the
            // mouse and touch texts. close_2 opens ShareFragment, and close_4 opens
            // DeskHandlerFragment with tv_free invisible and keyboard_temp gone.
            if (id == R.id.close_1) assertNull(f);
            if (id == R.id.close_3) assertEquals(View.VISIBLE, act.findViewById(R.id.keyboard_temp).getVisibility());
            if (id == R.id.close_5) assertEquals(before.equals(mouse) ? touch : mouse, mode.getText().toString());
            if (id == R.id.close_2) assertTrue(f instanceof ShareFragment);
            if (id == R.id.close_4) {
                assertTrue(f instanceof DeskHandlerFragment);
                assertEquals(View.INVISIBLE, act.findViewById(R.id.tv_free).getVisibility());
                assertEquals(View.GONE, act.findViewById(R.id.keyboard_temp).getVisibility());
            }
        }
    }

    /** Dragging the ball to one half of the screen opens the arc towards the other. */
    @Test
    public void arcSideFollowsBallSide() {
        connect();
        ctl.pause().stop();
        int w = act.getResources().getDisplayMetrics().widthPixels;
        for (boolean left : new boolean[]{true, false}) {
            FloatWindowSmallView ball = window(FloatWindowSmallView.class);
            // Dragging by a whole screen width pushes the ball fully to one edge.
            drag(ball, left ? -w : w);
            assertEquals(left, FloatWindowSmallView.viewInL);
            FloatWindowBigView big = openBig();
            // The big window's x is 0 on the left, or w minus its width on the right; for example,
            // a width of 300 on a 1080-pixel screen gives 780.
            assertEquals(left ? 0 : w - big.getWidth(), ((WindowManager.LayoutParams) big.getLayoutParams()).x);
            assertArc(big, left);
            // Going back returns to the ball, so the next round can drag it again.
            tap(window(FloatWindowBigView.class).findViewById(left ? R.id.back : R.id.back_r));
        }
    }

    /** No ball without the overlay permission, for a session not kept, or when the screen closes. */
    @Test
    public void noBallUnlessKeptAndAllowed() {
        connect();
        // Case one: overlays are refused, so no ball appears.
        ShadowSettings.setCanDrawOverlays(false);
        ctl.pause().stop();
        assertNull(window(FloatWindowSmallView.class));
        ShadowSettings.setCanDrawOverlays(true);
        ctl.restart().start().resume();
        // Case two: a finishing screen is not kept, so stopping it shows no ball.
        act.finish();
        ctl.pause().stop();
        assertNull(window(FloatWindowSmallView.class));
        ctl.destroy();
        // Case three: a session that never connected shows no ball either.
        open();
        ctl.pause().stop();
        assertNull(window(FloatWindowSmallView.class));
    }

    static void drag(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        // Down at (100, 100), move by dx 20 ms later, and up there at 40 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }
}
