/*
 * Drives a running session of RemoteCanvasActivity with synthetic touch events. It checks the
 * floating ball, its menu, the hide-while-touching setting, the soft keyboard and the auto-key
 * picker. session() builds the activity, fires the surface callbacks and waits for the menu before
 * each test. ev() dispatches multi-finger events through the activity, at() turns keyboard grid
 * positions into window points, and keys() turns the recorded key events into strings of codes.
 */
package com.pelviza.view;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelviza.activity.RemoteCanvasActivity;
import com.pelviza.db.AutoKeyboardData;
import com.pelviza.fragment.AutoKeyFragment;
import com.pelviza.fragment.DeskHandlerFragment;
import com.pelviza.fragment.DeskSettingFragment;
import com.pelviza.keyboard.MaxviewerSoftKeyBoard;
import com.pelviza.stubs.ShadowMaxviewerCommunicator;
import com.pelviza.stubs.ShadowMaxviewerCommunicator.Call;
import com.pelviza.utils.SharePerferenceUtils;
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
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The floating ball and the soft keyboard of a running session (window 320x470, ball 48 px at 0,211). */
@RunWith(RobolectricTestRunner.class)
public class BallKeyboardTest {
    private ActivityController<RemoteCanvasActivity> ctl;
    private RemoteCanvasActivity a;
    private DragView ball;
    private MaxviewerSoftKeyBoard kb;

    @Before
    public void session() {
        ShadowMaxviewerCommunicator.reset();
        ConnectParseBean b = new ConnectParseBean();
        b.ip = "127.0.0.1";
        b.uuid = "vm";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteCanvasActivity.class)
                .putExtra("parameter", b).putExtra("ShareConnect", false);
        // The fake surface holder's callbacks are invoked by hand so the canvas sees its surface
        // created. waitFor then blocks until the menu shows.
        ctl = Robolectric.buildActivity(RemoteCanvasActivity.class, i).setup();
        a = ctl.get();
        SurfaceView sv = (SurfaceView) ((FrameLayout) a.findViewById(R.id.FrameLayout_canvas)).getChildAt(0);
        for (SurfaceHolder.Callback cb : Shadows.shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(sv.getHolder());
        waitFor(() -> a.findViewById(R.id.item_drag).getVisibility() == View.VISIBLE);
        ctl.windowFocusChanged(true);
        ball = a.findViewById(R.id.tv_free);
        kb = a.findViewById(R.id.keyboard_temp);
        // Each test starts after this click on tv_logo, with the menu closed and the ball showing.
        click(R.id.tv_logo);
    }

    @After
    public void end() {
        ctl.pause().stop().destroy();
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that time.
     */
    private static void idle(int ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs up to 500 rounds of 10 ms real wait plus 10 ms of looper time, so both other threads
     * and posted work can progress. It fails the test if done never holds.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            LockSupport.parkNanos(10_000_000);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(20);
    }

    /**
     * Pending fragment transactions run first so that a fragment just committed into rl_drag is
     * found.
     */
    private Fragment top() {
        a.getFragmentManager().executePendingTransactions();
        return a.getFragmentManager().findFragmentById(R.id.rl_drag);
    }

    private static float[] p(float x, float y) {
        return new float[]{x, y};
    }

    /** The window point of the key u units (of 15) from the left in row r (of 6) of keyboard v. */
    private static float[] at(View v, float u, int r) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        // For example, a keyboard 320 px wide and 282 px high puts u 2.25 at 48 px and row 3 at
        // 3.5 × 47 = 164.5 px below its top.
        return p(l[0] + u * v.getWidth() / 15, l[1] + (r + .5f) * v.getHeight() / 6);
    }

    private void ev(int action, float[]... p) {
        PointerProperties[] pp = new PointerProperties[p.length];
        PointerCoords[] pc = new PointerCoords[p.length];
        // Pointer i gets id i. For POINTER_DOWN and POINTER_UP the caller must put the index of
        // the changing pointer into the action bits.
        for (int i = 0; i < p.length; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pp[i].toolType = TOOL_TYPE_FINGER;
            pc[i] = new PointerCoords();
            pc[i].x = p[i][0];
            pc[i].y = p[i][1];
        }
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void tap(float[] p) {
        ev(ACTION_DOWN, p);
        ev(ACTION_UP, p);
    }

    private void drag(float[] from, float[] to) {
        ev(ACTION_DOWN, from);
        ev(ACTION_MOVE, to);
        ev(ACTION_UP, to);
    }

    private void openKeyboard() {
        tap(p(24, 235));
        click(R.id.ll_keyboard);
        click(R.id.tv_contract_logo);
        ShadowMaxviewerCommunicator.calls.clear();
    }

    /** KeyEvents as "+code" (down) / "-code", then c, a, s for ctrl, alt, shift held. */
    private static String keys() {
        StringBuilder s = new StringBuilder();
        for (Call c : ShadowMaxviewerCommunicator.calls("KeyEvent")) {
            List<Object> x = c.args();
            s.append((Boolean) x.get(0) ? " +" : " -").append(x.get(1)).append((Boolean) x.get(2) ? "c" : "")
                    .append((Boolean) x.get(3) ? "a" : "").append((Boolean) x.get(4) ? "s" : "");
        }
        return s.toString().trim();
    }

    @Test
    public void ballFollowsSnapsToSideAndTapOpensMenu() {
        View side = a.findViewById(R.id.big_window_layout), menu = a.findViewById(R.id.item_drag);
        // Grabbed at its centre 24,235, the ball keeps that 24 px offset, so a finger at 150,200
        // puts it at 126,176.
        ev(ACTION_DOWN, p(24, 235));
        ev(ACTION_MOVE, p(150, 200));
        assertEquals(126, ball.getX(), 0);
        assertEquals(176, ball.getY(), 0);
        ev(ACTION_MOVE, p(260, 100));
        ev(ACTION_UP, p(260, 100));
        // Released on the right half, the ball snaps to 320 - 48 = 272. The side panel moves so
        // its right edge sits 90 px inside the window.
        assertEquals(272, ball.getX(), 0);
        assertEquals(100, ball.y, 0);
        assertEquals(320 - side.getWidth() - 90, side.getX(), 0);
        // Dragging back to the left snaps the ball to 0 and moves the panel to 0.
        drag(p(290, 100), p(40, 120));
        assertEquals(0, ball.getX(), 0);
        assertFalse(ball.isRight);
        assertEquals(0, side.getX(), 0);
        assertEquals(View.GONE, menu.getVisibility());
        // A still tap on the ball hides it and opens the menu.
        tap(p(24, 130));
        assertEquals(View.INVISIBLE, ball.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void menuItemsWork() {
        tap(p(24, 235));
        TextView label = a.findViewById(R.id.tv_mouse_txt);
        View cursor = ((ViewGroup) a.findViewById(R.id.FrameLayout_canvas)).getChildAt(1);
        // ll_mouse toggles between mouse mode, which shows the cursor view (the canvas's second
        // child), and touch mode, which hides it.
        click(R.id.ll_mouse);
        assertEquals(a.getString(R.string.mouse_format), label.getText().toString());
        assertEquals(View.VISIBLE, cursor.getVisibility());
        click(R.id.ll_mouse);
        assertEquals(a.getString(R.string.touch_format), label.getText().toString());
        assertEquals(View.GONE, cursor.getVisibility());
        click(R.id.ll_keyboard);
        assertEquals(View.VISIBLE, kb.getVisibility());
        click(R.id.ll_keyboard);
        assertEquals(View.GONE, kb.getVisibility());
        click(R.id.ll_hand);
        // The gamepad screen registers its device as 255, the same id the gamepad input test uses.
        assertTrue(top() instanceof DeskHandlerFragment);
        assertEquals(255, ShadowMaxviewerCommunicator.calls("GamepadAdd").get(0).args().get(0));
        a.closeHandler();
        tap(p(24, 235));
        click(R.id.ll_auto_key);
        assertTrue(top() instanceof AutoKeyFragment);
        a.closeAutoKey();
        tap(p(24, 235));
        click(R.id.ll_set);
        assertTrue(top() instanceof DeskSettingFragment);
        click(R.id.tv_contract_logo);
        assertEquals(View.GONE, a.findViewById(R.id.item_drag).getVisibility());
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void ballHidesWhileTouchingWhenSet() {
        // With the setting off, a touch on the canvas leaves the ball visible.
        tap(p(200, 100));
        assertEquals(View.VISIBLE, ball.getVisibility());
        tap(p(24, 235));
        click(R.id.ll_set);
        top().getView().findViewById(R.id.iv_hide_ball).performClick();
        top().getView().findViewById(R.id.close_setting).performClick();
        idle(20);
        ev(ACTION_DOWN, p(200, 100));
        // With the setting on, a finger down on the canvas hides the ball at once, with the menu
        // gone as well.
        assertEquals(View.GONE, ball.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.item_drag).getVisibility());
        ev(ACTION_UP, p(200, 100));
        idle(500);
        // The ball is still gone 900 ms after this tap and is back 150 ms later.
        tap(p(200, 100));
        idle(900);
        assertEquals(View.GONE, ball.getVisibility());
        idle(150);
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void softKeysSendScanCodesVibrateAndLetGoOnFinish() {
        openKeyboard();
        // The keyboard takes the full 320 px width and is 282 px high, the sizes at() divides.
        assertEquals(282, kb.getHeight());
        assertEquals(320, kb.getWidth());
        ShadowVibrator vib = Shadows.shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
        ev(ACTION_DOWN, at(kb, 2.25f, 3));
        // Vibration has started by the key down, before any release.
        assertTrue(vib.isVibrating());
        ev(ACTION_UP, at(kb, 2.25f, 3));
        for (float[] k : new float[][]{at(kb, 2.5f, 1), at(kb, 14, 1), at(kb, 5.5f, 0), at(kb, 12.5f, 5), at(kb, 13.9f, 3)})
            tap(k);
        // Each tap sends a down and then an up of one code, with no modifier flags.
        assertEquals("+30 -30 +3 -3 +14 -14 +63 -63 +328 -328 +28 -28", keys());
        SharePerferenceUtils.getInstance().setMKVibrateTag(false);
        idle(100);
        tap(at(kb, 2.25f, 3));
        // Once the preference is off, a tap no longer vibrates.
        assertFalse(vib.isVibrating());
        ShadowMaxviewerCommunicator.calls.clear();
        ev(ACTION_DOWN, at(kb, 3, 2));
        // A second finger presses the key at 1.1,4 while the key at 3,2 is held, and lifting it
        // sends nothing yet. The first finger never lifts, yet after finish() both keys end
        // released: 17 while still flagged shift, then 42.
        ev(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, at(kb, 3, 2), at(kb, 1.1f, 4));
        ev(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, at(kb, 3, 2), at(kb, 1.1f, 4));
        a.finish();
        assertEquals("+17 +42s -17s -42", keys());
    }

    @Test
    public void pickerGivesTouchedKeyToEditedView() {
        a.editAutoKey(2);
        View root = top().getView();
        root.findViewById(R.id.tv_add_key_edit).performClick();
        long t = SystemClock.uptimeMillis();
        // A down on tv_create_key adds a new AutoKeyView as the last child of rl_auto_key.
        root.findViewById(R.id.tv_create_key).dispatchTouchEvent(MotionEvent.obtain(t, t, ACTION_DOWN, 1, 1, 0));
        ViewGroup parent = root.findViewById(R.id.rl_auto_key);
        AutoKeyView key = (AutoKeyView) parent.getChildAt(parent.getChildCount() - 1);
        MaxviewerSoftKeyBoard pick = root.findViewById(R.id.keyboard_auto_view);
        key.performClick();
        idle(20);
        // Clicking the key opens the picker. A tap on the picker labels the key, stores the code
        // in its tag and hides the picker.
        tap(at(pick, 2, 2));
        assertEquals("q", key.getText().toString());
        assertEquals(16, ((AutoKeyboardData) key.getTag()).keyCode);
        assertEquals(View.GONE, pick.getVisibility());
        key.performClick();
        idle(20);
        tap(at(pick, 12.5f, 5));
        assertEquals("↑", key.getText().toString());
        assertEquals(328, ((AutoKeyboardData) key.getTag()).keyCode);
        assertEquals("", keys());
    }

    @Test
    public void snapGoesToTheNearerSideAndOnlyAStillTouchIsATap() {
        List<Integer> got = new ArrayList<>();
        ball.setDragClick(got::add);
        // The ball's centre follows the finger, so 159 lies left of the 160 px middle and snaps to
        // 0. 161 snaps right, to 272.
        drag(p(24, 235), p(159, 235));
        assertEquals(0, ball.getX(), 0);
        drag(p(24, 235), p(161, 235));
        assertEquals(272, ball.getX(), 0);
        int slop = ViewConfiguration.get(a).getScaledTouchSlop();
        // A move one pixel short of the touch slop leaves the ball in place and gives the 2 among
        // the expected callback values.
        drag(p(290, 235), p(290 - slop + 1, 235));
        assertEquals(272, ball.getX(), 0);
        ev(ACTION_DOWN, p(290, 235));
        // The cancelled touch adds no callback value.
        ev(ACTION_CANCEL, p(290, 235));
        // y is clamped to 0 at the top and to 470 - 48 = 422 at the bottom.
        drag(p(290, 235), p(290, -100));
        assertEquals(0, ball.getY(), 0);
        drag(p(290, 24), p(290, 900));
        assertEquals(470 - 48, ball.getY(), 0);
        assertEquals(Arrays.asList(1, 0, 2, 0, 0), got);
    }

    @Test
    public void modifiersHoldForTheNextKeyOrWhileAFingerStays() {
        openKeyboard();
        float[] shift = at(kb, 1.1f, 4), ka = at(kb, 2.25f, 3), ctrl = at(kb, .75f, 5), alt = at(kb, 3.4f, 5), del = at(kb, 14.5f, 0);
        int pd = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, pu = ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT;
        // A tapped shift latches for the next key only: the first ka is shifted and releases
        // shift, and the second ka is plain. Tapping shift twice releases it unused.
        tap(shift);
        tap(ka);
        tap(ka);
        tap(shift);
        tap(shift);
        // While the ctrl finger stays down, each key pressed with a second finger gets ctrl. Ctrl
        // is released when that finger lifts.
        ev(ACTION_DOWN, ctrl);
        for (float[] k : new float[][]{at(kb, 4.75f, 4), at(kb, 5.75f, 4)}) {
            ev(pd, ctrl, k);
            ev(pu, ctrl, k);
        }
        ev(ACTION_UP, ctrl);
        // Tapped ctrl and alt both latch for the next key and are released after it, ctrl first,
        // its release still flagged with alt.
        tap(ctrl);
        tap(alt);
        tap(del);
        assertEquals("+42s +30s -30s -42 +30 -30 +42s -42 +29c +46c -46c +47c -47c -29"
                + " +29c +56ca +339ca -339ca -29a -56", keys());
    }
}
