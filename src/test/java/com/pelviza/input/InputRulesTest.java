/*
 * Feeds local key, gamepad and pointer events into the keyboard, gamepad and pointer classes and
 * compares what they pass on through a MaxviewerCommunicator, read back with sent(), against one
 * expected string per test. The order in which events are fed is therefore part of each
 * expectation.
 */
package com.pelviza.input;

import static android.view.KeyEvent.*;
import static com.pelviza.input.InputJobsTest.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.stubs.ShadowMaxviewerCommunicator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    MaxviewerCommunicator c;

    @Before
    public void setUp() {
        // Resets the shadow before the communicator is built, so each test starts from the
        // shadow's reset state.
        ShadowMaxviewerCommunicator.reset();
        c = new MaxviewerCommunicator(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), 0);
    }

    static KeyEvent k(int action, int code, int meta) {
        return new KeyEvent(0, 0, action, code, 0, meta);
    }

    @Test
    public void keyboardModifiersUnmappedAndReleaseAll() {
        MaxviewerKeyboard kb = new MaxviewerKeyboard(c);
        // The three accepted downs are expected as codes 59, 284 and 285, with alt set on the
        // first and ctrl on the third. Button A and the ACTION_MULTIPLE event are refused and add
        // no entry.
        assertTrue(kb.processLocalKeyEvent(KEYCODE_F1, k(ACTION_DOWN, KEYCODE_F1, META_ALT_ON)));
        assertTrue(kb.processLocalKeyEvent(KEYCODE_NUMPAD_ENTER, k(ACTION_DOWN, KEYCODE_NUMPAD_ENTER, 0)));
        assertTrue(kb.processLocalKeyEvent(KEYCODE_CTRL_RIGHT, k(ACTION_DOWN, KEYCODE_CTRL_RIGHT, META_CTRL_ON)));
        assertFalse(kb.processLocalKeyEvent(KEYCODE_BUTTON_A, k(ACTION_DOWN, KEYCODE_BUTTON_A, 0)));
        assertFalse(kb.processLocalKeyEvent(KEYCODE_0, new KeyEvent(0, 0, ACTION_MULTIPLE, KEYCODE_0, 2)));
        kb.processLocalKeyEvent(KEYCODE_F1, k(ACTION_UP, KEYCODE_F1, 0));
        // F1's own release has already sent its up. The first code-0 release then lets go of the
        // two keys still held, and the second adds nothing.
        kb.processLocalKeyEvent(0, new KeyEvent(ACTION_UP, 0));
        kb.processLocalKeyEvent(0, new KeyEvent(ACTION_UP, 0));
        assertEquals("KeyEvent[true 59 false true false]KeyEvent[true 284 false false false]KeyEvent[true 285 true false false]"
                + "KeyEvent[false 59 false false false]KeyEvent[false 284 false false false]KeyEvent[false 285 false false false]", sent());
    }

    @Test
    public void gamepadTriggersSlotsAndChangesOnly() {
        MaxviewerGamepad g = new MaxviewerGamepad(c);
        g.virtualDeviceAdded(255);
        // Before start(), neither the add nor the key yields an entry. After start(), the add
        // appears first, with 0 in its slot field.
        g.onKeyEvent(255, KEYCODE_BUTTON_X, 0);
        assertEquals("", sent());
        g.start();
        g.onKeyEvent(255, KEYCODE_BUTTON_X, 0);
        g.onKeyEvent(255, KEYCODE_BUTTON_L2, 0);
        // -2 down sets the last field to 255, and R2 up clears it again. -1 up clears the field
        // that L2 set.
        g.onKeyEvent(255, -2, 0);
        g.onKeyEvent(255, KEYCODE_BUTTON_R2, 1);
        g.onKeyEvent(255, -1, 1);
        assertFalse(g.onKeyEvent(255, KEYCODE_BUTTON_C, 0));
        // x -1 becomes -32767 and y 2 becomes -32768, so y is negated and the results are clamped
        // to the 16-bit range.
        g.onLeftThumb(255, -1, 2);
        assertEquals("GamepadAdd[255 0 0]Pad[255 16384 0 0 0 0 0 0]Pad[255 16384 0 0 0 0 255 0]Pad[255 16384 0 0 0 0 255 255]"
                + "Pad[255 16384 0 0 0 0 255 0]Pad[255 16384 0 0 0 0 0 0]Pad[255 16384 -32767 -32768 0 0 0 0]", sent());
        // Devices 1 to 3 take slots 1 to 3. Device 4 finds slots 0 to 3 taken, gets no add, and
        // its key is refused. Once device 2 is removed, device 4 takes slot 2.
        for (int d = 1; d <= 4; d++) g.virtualDeviceAdded(d);
        assertFalse(g.onKeyEvent(4, KEYCODE_BUTTON_A, 0));
        g.virtualDeviceRemove(2);
        g.virtualDeviceAdded(4);
        assertEquals("GamepadAdd[1 1 0]Pad[1 0 0 0 0 0 0 0]GamepadAdd[2 2 0]Pad[2 0 0 0 0 0 0 0]GamepadAdd[3 3 0]Pad[3 0 0 0 0 0 0 0]"
                + "GamepadRemove[2]GamepadAdd[4 2 0]Pad[4 0 0 0 0 0 0 0]", sent());
    }

    @Test
    public void pointerClampWheelRestTouchButtonAndHiddenCursor() {
        c.remoteWidth = 1600;
        c.remoteHeight = 900;
        c.adjustScaleX = c.adjustScaleY = 2;
        MaxviewerPointer p = new MaxviewerPointer(c);
        // Scaled by 2, 900 becomes 1800 and clamps to 1599, and -5 becomes -10 and clamps to 0.
        p.moveMouse(900, -5);
        View v = new View(RuntimeEnvironment.getApplication());
        v.layout(0, 0, 800, 450);
        MotionEvent.PointerCoords pc = at(100, 50);
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, 0.5f);
        // Each half-notch scroll maps view point 100,50 to 200,100. Only the second scroll adds
        // the entry with first field 8, so the halves accumulate into one step.
        for (int i = 0; i < 2; i++) p.onLocalMouseAbsoluteEvent(raw(MotionEvent.ACTION_SCROLL, MOUSE, 0, 0, pc), v);
        p.onLocalMouseAbsoluteEvent(raw(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_STYLUS, 0, 0, at(10, 20)), v);
        p.onMouseKeyEvent(KEYCODE_BACK, new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_BACK, 1));
        p.setCursorHideflag(1);
        // With the cursor hidden, 15,30 scaled to 30,60 minus the last position 20,40 gives the
        // relative move 10,20. The repeated Back press added no entry.
        p.moveMouse(15, 30);
        assertEquals("Abs[0 1599 0]Abs[0 200 100]Abs[0 200 100]Abs[8 200 100]Abs[1 20 40]Rel[1 10 20]", sent());
    }
}
