/*
 * Drives MoveKeyActivity with synthetic touch events and button clicks, then checks both the views
 * and the rows DBSQLManager holds afterwards. RemoteInputTest reuses the open and drag helpers on
 * the editor it launches. Every drag is a down, move and up sequence followed by draining the main
 * looper, so posted layout work finishes before positions are read. Tests compare a key's left
 * edge before and after a drag against the getX stored for its row.
 */
package com.pelviza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pelviza.activity.DeskMoveViewActivity;
import com.pelviza.activity.MoveKeyActivity;
import com.pelviza.db.DBSQLManager;
import com.pelviza.db.GameKeyInfoData;
import com.pelviza.vegarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The gamepad layout editor (saved under "common", first layout under "old") and the guide screen. */
@RunWith(RobolectricTestRunner.class)
public class MoveKeyTest {

    static MoveKeyActivity open(Intent i) {
        // Sends window focus after setup, as a shown activity would get; callers read view
        // positions right after this returns.
        return Robolectric.buildActivity(MoveKeyActivity.class, i).setup().windowFocusChanged(true).get();
    }

    public static void drag(View v, float dx, float dy) {
        // Coordinates are offsets from a down at 0,0, so the move and the up carry the full dx, dy
        // displacement. For example, dx of -40 shifts the key's left edge by exactly -40.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, dx, dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, dx, dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static GameKeyInfoData row(String type, String label) {
        // Scans the type's rows in order and returns the first whose label matches, or null when
        // none does. A caller reading a field of a missing label therefore throws
        // NullPointerException.
        for (GameKeyInfoData d : rows(type))
            if (d.label.equals(label)) return d;
        return null;
    }

    static List<GameKeyInfoData> rows(String type) {
        return DBSQLManager.getDBManager(RuntimeEnvironment.getApplication()).queryGameView(type);
    }

    @Test
    public void dragKeysDropOnDeleteHidesAndSaveKeeps() {
        MoveKeyActivity a = open(null);
        View keyA = a.findViewById(R.id.iv_key_a), keyB = a.findViewById(R.id.iv_key_b);
        View del = a.findViewById(R.id.iv_delete_freeview);
        int bLeft = keyB.getLeft();
        drag(keyB, -40, -30);
        assertEquals(bLeft - 40, keyB.getLeft());
        keyA.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The distance from keyA's centre to the delete icon's centre, so the move ends over the
        // delete target.
        float dx = del.getLeft() + del.getWidth() / 2f - keyA.getLeft() - keyA.getWidth() / 2f;
        float dy = del.getTop() + del.getHeight() / 2f - keyA.getTop() - keyA.getHeight() / 2f;
        keyA.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, dx, dy, 0));
        // The delete target is visible only while a key is held. After the up it hides again, the
        // dropped key turns invisible and iv_delete_normal shows.
        assertEquals(View.VISIBLE, del.getVisibility());
        keyA.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, dx, dy, 0));
        assertEquals(View.INVISIBLE, keyA.getVisibility());
        assertEquals(View.INVISIBLE, del.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_delete_normal).getVisibility());
        a.findViewById(R.id.save_move_key).performClick();
        assertEquals(1, row("common", "btnA").visible);
        assertEquals(0, row("common", "btnB").visible);
        assertEquals(bLeft - 40, row("common", "btnB").getX);
    }

    @Test
    public void firstSaveInsertsLaterSavesUpdate() {
        // The from extra, here 5, is handed back as the result code when saving.
        MoveKeyActivity a = open(new Intent().putExtra("from", 5));
        a.findViewById(R.id.save_move_key).performClick();
        assertEquals(5, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(9, rows("common").size());
        int x = row("common", "lt").getX;
        MoveKeyActivity b = open(null);
        drag(b.findViewById(R.id.move_key_lt), 30, 0);
        b.findViewById(R.id.save_move_key).performClick();
        assertEquals(9, rows("common").size());
        // After the second save, the first layout still has nine rows under old. Only common takes
        // the change: a 30 pixel drag of lt raises its stored getX by exactly 30.
        assertEquals(9, rows("old").size());
        assertEquals(x + 30, row("common", "lt").getX);
    }

    @Test
    public void cancelWritesNothing() {
        MoveKeyActivity a = open(new Intent().putExtra("from", 1));
        drag(a.findViewById(R.id.iv_key_x), 20, 20);
        a.findViewById(R.id.cancle_move_key).performClick();
        assertTrue(a.isFinishing());
        // Result code 0 is RESULT_CANCELED. Cancel finishes the editor without writing any common
        // rows, despite the drag.
        assertEquals(0, shadowOf(a).getResultCode());
        assertEquals(0, rows("common").size());
    }

    @Test
    public void recoverSavedAndRestoreFirstLayout() {
        MoveKeyActivity a = open(null);
        View y = a.findViewById(R.id.iv_key_y);
        int first = y.getLeft();
        drag(y, -50, 0);
        a.findViewById(R.id.save_move_key).performClick();
        MoveKeyActivity b = open(null);
        View yb = b.findViewById(R.id.iv_key_y);
        assertEquals(first - 50, yb.getLeft());
        drag(yb, -20, 0);
        // Recover reloads the saved common layout, which undoes the unsaved -20 drag and puts y
        // back at first - 50.
        b.findViewById(R.id.recover_move_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first - 50, yb.getLeft());
        // Restore returns y to the first layout's position, discarding the saved -50 as well.
        b.findViewById(R.id.restore_move_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, yb.getLeft());
    }

    @Test
    public void guideNextShowsSecondPanel() {
        DeskMoveViewActivity g = Robolectric.setupActivity(DeskMoveViewActivity.class);
        // The guide's second panel starts gone. Clicking tv_next hides the first panel and shows
        // the second.
        assertEquals(View.GONE, g.findViewById(R.id.rl_desk_guide_set).getVisibility());
        g.findViewById(R.id.tv_next).performClick();
        assertEquals(View.GONE, g.findViewById(R.id.rl_desk_guide).getVisibility());
        assertEquals(View.VISIBLE, g.findViewById(R.id.rl_desk_guide_set).getVisibility());
    }
}
