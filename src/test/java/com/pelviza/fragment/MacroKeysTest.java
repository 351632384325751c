/*
 * Drives the macro-key panel of a live session from start to finish. The editor builds keys of
 * every kind, saves them under a style, and the player then turns touches on those keys into calls
 * that the shadow communicator records. Helpers read the editor's newest key as the last child of
 * rl_auto_key, find a played key by the keyCode in its AutoKeyboardData tag, and load saved rows
 * from the database by style name. Order matters inside each test: played() only finds keys after
 * they are saved and the player is shown.
 */
package com.pelviza.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelviza.db.AutoKeyboardData;
import com.pelviza.db.DBSQLManager;
import com.pelviza.input.MaxviewerPointer;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.vegarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MacroKeysTest extends SessionCase {
    /**
     * Relies on the editor adding each new key as the last child. With no children the index is -1
     * and ViewGroup.getChildAt returns null.
     */
    private View lastKey() {
        ViewGroup p = v(R.id.rl_auto_key);
        return p.getChildAt(p.getChildCount() - 1);
    }

    /**
     * Gives width and height as one comparable string, e.g. a 360 by 360 key gives "360x360".
     */
    private static String size(View v) {
        return v.getWidth() + "x" + v.getHeight();
    }

    /**
     * A touch-down on the kind's entry, not a click, creates the key. Idling runs the queued
     * main-thread work before the key is read back as the last child. Callers that want the key's
     * picker must click the returned view themselves.
     */
    private View add(int kind) throws InterruptedException {
        click(R.id.tv_add_key_edit);
        // The pause also keeps two adds in a row from sharing one tag.
        Thread.sleep(2); // a new key's tag is the time in ms
        v(kind).dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 1));
        idle();
        return lastKey();
    }

    // The soft keyboard's key at units across (15 a row) in row 0..5.
    private void pick(float units, int row) {
        View d = a.getWindow().getDecorView();
        // x is width*units/15. y takes the lower part of the screen as 3/5 of the decor height
        // split into 6 rows, and row+.5 aims at the row's middle. d.getHeight()/5 is integer
        // division, so it truncates first. For an 800x480 decor view, pick(2.25f, 3) taps at
        // 800*2.25/15 = 120 and 96*3*3.5/6 = 168.
        tap(v(R.id.keyboard_auto_view), d.getWidth() * units / 15, d.getHeight() / 5 * 3 * (row + .5f) / 6);
    }

    /**
     * Scans the player layer in child order and skips children whose tag is not AutoKeyboardData.
     * The first key with the code wins, and null means no such key is shown.
     */
    private View played(int code) {
        ViewGroup p = v(R.id.rl_auto_key_play);
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i).getTag() instanceof AutoKeyboardData && ((AutoKeyboardData) p.getChildAt(i).getTag()).keyCode == code) return p.getChildAt(i);
        return null;
    }

    /**
     * Throws NullPointerException when no played key has the code, so callers must know the key
     * exists.
     */
    private void press(int code, int action) {
        played(code).dispatchTouchEvent(ev(action, 5, 5));
    }

    /**
     * Reads the saved rows for a style name such as "1" or "2" from the database, not from the UI.
     */
    private List<AutoKeyboardData> stored(String style) {
        return DBSQLManager.getDBManager(a).queryAutoKeyByConfig(style);
    }

    /**
     * Builds one key of each kind in style "1", checks the eight saved rows, then plays each key
     * and checks the calls it sends.
     */
    @Test
    public void editorGivesEveryKindItsCodeAndThePlayerSendsWhatWasSaved() throws Exception {
        click(R.id.ll_auto_key);
        click(R.id.tv_auto_key_edit);
        add(R.id.tv_create_key).performClick();
        // The custom key's soft keyboard is open after the click. This tap lands on the key that
        // labels it "a".
        pick(2.25f, 3);
        assertEquals("a", ((TextView) lastKey()).getText().toString());
        // Pairs of (kind to add, option to choose in the new key's picker); the loop below steps
        // by two.
        int[] picks = {R.id.tv_create_key, R.id.tv_auto_key_mouse_left, R.id.tv_create_key, R.id.tv_auto_key_mouse_t,
                R.id.tv_state_key, R.id.tv_auto_key_touch, R.id.tv_state_key, R.id.tv_auto_key_cursor, R.id.tv_state_key, R.id.tv_auto_key_sensor};
        for (int i = 0; i < picks.length; i += 2) {
            add(picks[i]).performClick();
            click(picks[i + 1]);
        }
        // The last key is the sensor state key. Clicking it opens its speed sliders, and X speed
        // 30 is later read back as sensorSpeedX of row 5.
        lastKey().performClick();
        ((SeekBar) v(R.id.sensor_speed_x)).setProgress(30);
        click(R.id.tv_close_sensor_speed);
        View dir = add(R.id.tv_dir_key);
        // Dragging a direction key moves it. The size check after the drag shows the drag does not
        // resize it.
        assertEquals("360x360", size(dir));
        dir.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
        dir.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 200, 40));
        dir.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 200, 40));
        idle();
        assertEquals("360x360", size(dir));
        // A tap on the middle of its left edge opens the keyboard for the left direction. The pick
        // below stores dirL "q" with code 16.
        tap(dir, 0, dir.getHeight() / 2f);
        pick(2f, 2);
        add(R.id.tv_mouse_key).performClick();
        assertEquals("360x360", size(lastKey()));
        ((SeekBar) v(R.id.mouse_speed_seekBar)).setProgress(50);
        click(R.id.tv_close_mouse_speed);
        // This custom key gets no code, and the saved row count of 8 (the "a" key, five from the
        // loop, direction, mouse) shows it is not stored.
        add(R.id.tv_create_key);
        ViewGroup edit = v(R.id.rl_auto_key);
        int n = edit.getChildCount();
        add(R.id.tv_mouse_key);
        // A second mouse key is refused: the editor's child count does not grow.
        assertEquals(n, edit.getChildCount());
        click(R.id.tv_save_key);
        ok();
        assertTrue(shown() instanceof AutoKeyFragment);
        List<AutoKeyboardData> rows = stored("1");
        assertEquals(8, rows.size());
        // Row indexes assume the rows come back in the order the keys were made.
        assertEquals(30, rows.get(5).sensorSpeedX);
        assertEquals("q", rows.get(6).dirL);
        assertEquals(16, rows.get(6).dirLCode);
        // Slider progress 50 is stored as mouseSpeed 5.
        assertEquals(5f, rows.get(7).mouseSpeed, 0.01f);

        press(30, MotionEvent.ACTION_DOWN);
        // KeyEvent args are pressed state, code and three false flags. Down then up gives true
        // then false.
        assertEquals("[true, 30, false, false, false]", last("KeyEvent"));
        press(30, MotionEvent.ACTION_UP);
        assertEquals("[false, 30, false, false, false]", last("KeyEvent"));
        press(8081, MotionEvent.ACTION_DOWN);
        // Only the first argument is checked: 1 while held, 0 after release.
        assertTrue(last("MouseAbsoluteEvent").startsWith("[1,"));
        press(8081, MotionEvent.ACTION_UP);
        assertTrue(last("MouseAbsoluteEvent").startsWith("[0,"));
        tap(played(8084), 5, 5);
        assertTrue(last("MouseAbsoluteEvent").startsWith("[" + MaxviewerPointer.WHEEL_UP + ","));
        AutoKeyFragment f = (AutoKeyFragment) shown();
        tap(played(8087), 5, 5);
        // Tapping key 8087 makes activityOperation() true. After that, a plain screen touch on the
        // activity must produce new absolute mouse calls.
        assertTrue(f.activityOperation());
        n = calls("MouseAbsoluteEvent").size();
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = ev(act, 300, 300);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            a.onTouchEvent(e);
        }
        // 500 ms of idling lets delayed work from the touch send its calls.
        idle(500);
        assertTrue(calls("MouseAbsoluteEvent").size() > n);
        tap(played(8086), 5, 5);
        assertEquals(a.getString(R.string.mouse_format), text(R.id.tv_mouse_txt));
        assertEquals("360x360", size(played(16)));
        assertEquals("360x360", size(played(211)));
        // Each row is {x, y, expected code} for a tap near the middle of the top, left, right and
        // bottom edges of the 360x360 direction key.
        int[][] quarters = {{180, 5, 17}, {5, 180, 16}, {355, 180, 32}, {180, 355, 31}};
        for (int[] q : quarters) {
            tap(played(16), q[0], q[1]);
            assertEquals("[false, " + q[2] + ", false, false, false]", last("KeyEvent"));
            // The release is the last call, and a matching press must appear somewhere earlier in
            // the log.
            assertTrue(calls("KeyEvent").toString().contains("[true, " + q[2] + ","));
        }
        played(16).dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5, 5));
        int held = calls("KeyEvent").size();
        played(16).dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 355, 355));
        String flick = calls("KeyEvent").subList(held, calls("KeyEvent").size()).toString();
        // Held at the top-left corner and moved to the bottom-right, the key must release both 17
        // and 16, the codes the top and left quarters sent above.
        assertTrue(flick, flick.contains("[false, 17,") && flick.contains("[false, 16,"));
        played(16).dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 355, 355));
        MaxviewerCommunicator c = MaxviewerCommunicator.communicator;
        int x = c.pointer.getX();
        // Holding the right edge of the mouse key for 100 ms must move the shared pointer more
        // than 50 to the right.
        played(211).dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 355, 180));
        idle(100);
        played(211).dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 355, 180));
        assertTrue(c.pointer.getX() > x + 50);
        SensorManager sm = a.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(gyro);
        // A gyroscope is registered and the display rotated before key 8088 is tapped, so the
        // listener it adds sees both.
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        tap(played(8088), 5, 5);
        x = c.pointer.getX();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{-1, 0, 0}).build());
        // One gyro event of {-1, 0, 0} moves the pointer X by exactly 30, the same value as the X
        // sensor speed saved above.
        assertEquals(x + 30, c.pointer.getX());
        press(30, MotionEvent.ACTION_DOWN);
        click(R.id.tv_auto_key_close);
        // Closing the panel while code 30 is held must release it and must unregister the fragment
        // from the sensor manager.
        assertEquals("[false, 30, false, false, false]", last("KeyEvent"));
        assertFalse(shadowOf(sm).hasListener(f));
    }

    /**
     * Shows that keys belong to the style that was active at save time, and that dragging a key
     * onto the delete icon removes it from both the editor and the store.
     */
    @Test
    public void stylesKeepTheirOwnKeysAndADroppedKeyLeavesTheStore() throws Exception {
        click(R.id.ll_auto_key);
        click(R.id.tv_auto_key_edit);
        add(R.id.tv_create_key).performClick();
        pick(2.25f, 3);
        // Switching to style two and confirming the dialog saves nothing for style one, which the
        // empty stored("1") check below confirms.
        click(R.id.tv_key_two);
        ok();
        assertEquals("2", SharePerferenceUtils.getInstance().getAutoKeyStyle());
        add(R.id.tv_create_key).performClick();
        pick(6.75f, 4);
        click(R.id.tv_save_key);
        ok();
        assertEquals(0, stored("1").size());
        assertEquals(48, stored("2").get(0).keyCode);
        click(R.id.tv_auto_key_edit);
        // The active style button is marked by the shape_type_key_rangle background and the other
        // has none.
        assertEquals(R.drawable.shape_type_key_rangle, shadowOf(v(R.id.tv_key_two).getBackground()).getCreatedFromResId());
        assertNull(v(R.id.tv_key_one).getBackground());
        View key = lastKey(), del = v(R.id.iv_delete_icon);
        // Moves the key's bottom-left corner 4 px inside the delete icon's top-left: the new left
        // is del.left + 4, and the new bottom is key.bottom + dy = del.top + 4.
        float dx = del.getLeft() + 4 - key.getLeft(), dy = del.getTop() + 4 - key.getBottom();
        key.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
        key.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, dx, dy));
        // The delete icon only shows while a key is being dragged.
        assertEquals(View.VISIBLE, del.getVisibility());
        key.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, dx, dy));
        assertNull(key.getParent());
        assertEquals(0, stored("2").size());
        click(R.id.tv_close_auto);
        ok();
        // After the panel closes with confirmation, no played key with the deleted code 48
        // remains.
        assertNull(played(48));
    }
}
