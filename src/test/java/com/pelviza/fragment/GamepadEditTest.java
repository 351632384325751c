/*
 * Exercises the gamepad layout editor opened from the session's hand button. It runs in an 800 by
 * 480 dp landscape configuration at mdpi, where one dp is one pixel. Keys are dragged,
 * pinch-scaled with a two-pointer gesture, and dropped on the delete target. Saving, restoring and
 * cancelling are then checked both on screen and in the deskCommon rows DBSQLManager stores. Taps
 * on the pad afterwards show which keys still produce GamepadXbox360 calls.
 */
package com.pelviza.fragment;

import static com.pelviza.MoveKeyTest.drag;
import static com.pelviza.MoveKeyTest.row;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelviza.db.DBSQLManager;
import com.pelviza.vegarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-large-land-mdpi")
public class GamepadEditTest extends SessionCase {
    /**
     * Row type passed to row() when reading stored key rows.
     */
    private static final String TYPE = "deskCommon";

    private static MotionEvent ev2(int action, float dx) {
        // Pointer 0 sits at (10, 10) and pointer 1, with id 1, at (10 + dx, 10), so dx is the
        // pointer spacing.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        c[0].x = c[0].y = c[1].y = 10;
        c[1].x = 10 + dx;
        long t = SystemClock.uptimeMillis();
        // The event has two pointers with no meta state, buttons or flags, and precision 1 on both
        // axes.
        return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void editorDragsScalesHidesSavesAndThePadTakesTheLayout() {
        click(R.id.ll_hand);
        assertTrue(shown() instanceof DeskHandlerFragment);
        click(R.id.iv_edit_handler);
        assertTrue(shown() instanceof EditDeskHandlerFragment);
        View x = v(R.id.iv_key_x), b = v(R.id.iv_key_b), del = v(R.id.iv_delete_normal);
        // A's start position is kept to check the drag, the save and the tap on its new place.
        int ax = v(R.id.iv_key_a).getLeft(), ay = v(R.id.iv_key_a).getTop();
        drag(v(R.id.iv_key_a), -100, -50);
        assertEquals(ax - 100, v(R.id.iv_key_a).getLeft());
        x.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, 10));
        // OR-ing 256 (1 << 8) puts pointer index 1 in the action's index bits, so the second
        // finger is the one going down.
        x.dispatchTouchEvent(ev2(MotionEvent.ACTION_POINTER_DOWN | 256, 20));
        // The spread grows from 20 to 40, double, which the test expects to give scale 2.
        x.dispatchTouchEvent(ev2(MotionEvent.ACTION_MOVE, 40));
        x.dispatchTouchEvent(ev2(MotionEvent.ACTION_POINTER_UP | 256, 40));
        x.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(2f, x.getScaleX(), 0.01f);
        b.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
        // Moving B over the delete target, before release, shows iv_delete_freeview.
        b.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, del.getLeft() - b.getLeft(), del.getTop() - b.getTop()));
        assertEquals(View.VISIBLE, v(R.id.iv_delete_freeview).getVisibility());
        // Dropping B there hides it.
        drag(b, del.getLeft() - b.getLeft(), del.getTop() - b.getTop());
        assertEquals(View.INVISIBLE, b.getVisibility());
        View dir = v(R.id.key_direction);
        // The offset moves the direction pad's centre onto the delete target's centre.
        drag(dir, (del.getLeft() + del.getRight() - dir.getLeft() - dir.getRight()) / 2f,
                (del.getTop() + del.getBottom() - dir.getTop() - dir.getBottom()) / 2f);
        click(R.id.tv_save_desk_key);
        assertTrue(shown() instanceof DeskHandlerFragment);
        assertEquals(11, DBSQLManager.getDBManager(a).queryGameView("deskCommon").size());
        assertEquals(1, row(TYPE, "btnB").visible);
        assertEquals(1, row(TYPE, "direction").visible);
        assertEquals(ax - 100, v(R.id.iv_key_a).getLeft());
        assertEquals(ay - 50, v(R.id.iv_key_a).getTop());
        assertEquals(View.INVISIBLE, v(R.id.iv_key_b).getVisibility());
        assertEquals(2f, v(R.id.iv_key_x).getScaleX(), 0.01f);
        // The first tap lands 5 pixels inside A's new top-left; the second lands where the hidden
        // B sits.
        tap(v(R.id.rl_game_parent), ax - 95, ay - 45);
        tap(v(R.id.rl_game_parent), v(R.id.iv_key_b).getLeft() + 5, v(R.id.iv_key_b).getTop() + 5);
        // The recorded GamepadXbox360 calls must include one starting 255, 4096.
        assertTrue(calls("GamepadXbox360").toString().contains("[255, 4096,"));
        View up = v(R.id.key_top);
        tap(v(R.id.rl_game_parent), v(R.id.rl_dir).getLeft() + up.getLeft() + 5, v(R.id.rl_dir).getTop() + up.getTop() + 5);
        // A tap on the pad's top key produces neither 255, 8192 nor 255, 1.
        assertFalse(calls("GamepadXbox360").toString().contains("[255, 8192,"));
        assertFalse(calls("GamepadXbox360").toString().contains("[255, 1,"));
        click(R.id.iv_finish_handler);
        // Closing the pad removes the gamepad once.
        assertEquals(1, calls("GamepadRemove").size());
    }

    @Test
    public void restoreAndCancelKeepTheStoreUntilSaved() {
        click(R.id.ll_hand);
        click(R.id.iv_edit_handler);
        int ax = v(R.id.iv_key_a).getLeft();
        // This layout is saved first, so the stored layout differs from the default.
        drag(v(R.id.iv_key_a), -100, 0);
        click(R.id.tv_save_desk_key);
        click(R.id.iv_edit_handler);
        assertEquals(ax - 100, v(R.id.iv_key_a).getLeft());
        // Restore puts A back at its default on screen only.
        click(R.id.tv_restore_desk_key);
        assertEquals(ax, v(R.id.iv_key_a).getLeft());
        // Cancel drops the restore, and the saved offset is back.
        click(R.id.tv_cancel_desk_key);
        assertEquals(ax - 100, v(R.id.iv_key_a).getLeft());
        click(R.id.iv_edit_handler);
        click(R.id.tv_restore_desk_key);
        // Only saving after restore writes the default back to the store.
        click(R.id.tv_save_desk_key);
        assertEquals(11, DBSQLManager.getDBManager(a).queryGameView("deskCommon").size());
        // The stored x for btnA matches A's default left.
        assertEquals(ax, row(TYPE, "btnA").getX);
        assertEquals(ax, v(R.id.iv_key_a).getLeft());
    }
}
