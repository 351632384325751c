/*
 * Translates Android key codes into scan codes through a table filled once by the static block,
 * and sends each press or release to the communicator with the event's Ctrl, Alt and Shift state.
 * Every code sent down is remembered in held until its release, so a key code 0 release can lift
 * all of them at once.
 */
package com.pelviza.input;

import android.view.KeyEvent;

import com.pelviza.maxviewer.MaxviewerCommunicator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Local keys to the remote keyboard. Scan codes are the set MaxviewerUsb's keymap sends, with
 * 0x100 marking the extended form (arrows 0x148/0x150/0x14B/0x14D, left Win 0x15B).
 */
public class MaxviewerKeyboard {
    /**
     * Indexed directly by key code from 0 to KEYCODE_NUMPAD_RIGHT_PAREN; slots the static block
     * never writes stay 0, which processLocalKeyEvent treats as unmapped.
     */
    private static final int[] KEYMAP = new int[KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN + 1];
    /**
     * Scan codes for A to Z in alphabetical order, written to KEYCODE_A + i, so index 0 is A.
     */
    private static final int[] LETTERS = {0x1E, 0x30, 0x2E, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26,
            0x32, 0x31, 0x18, 0x19, 0x10, 0x13, 0x1F, 0x14, 0x16, 0x2F, 0x11, 0x2D, 0x15, 0x2C};
    /**
     * Indexed by numpad digit, so NUMPAD[7] is the scan code for numpad 7.
     */
    private static final int[] NUMPAD = {0x52, 0x4F, 0x50, 0x51, 0x4B, 0x4C, 0x4D, 0x47, 0x48, 0x49};
    /**
     * Flat pairs: an Android key code followed by its scan code, read two at a time by the static
     * block.
     */
    private static final int[] OTHERS = {
            KeyEvent.KEYCODE_ENTER, 0x1C, KeyEvent.KEYCODE_ESCAPE, 0x01, KeyEvent.KEYCODE_DEL, 0x0E,
            KeyEvent.KEYCODE_TAB, 0x0F, KeyEvent.KEYCODE_SPACE, 0x39, KeyEvent.KEYCODE_MINUS, 0x0C,
            KeyEvent.KEYCODE_EQUALS, 0x0D, KeyEvent.KEYCODE_LEFT_BRACKET, 0x1A, KeyEvent.KEYCODE_RIGHT_BRACKET, 0x1B,
            KeyEvent.KEYCODE_BACKSLASH, 0x2B, KeyEvent.KEYCODE_SEMICOLON, 0x27, KeyEvent.KEYCODE_APOSTROPHE, 0x28,
            KeyEvent.KEYCODE_GRAVE, 0x29, KeyEvent.KEYCODE_COMMA, 0x33, KeyEvent.KEYCODE_PERIOD, 0x34,
            KeyEvent.KEYCODE_SLASH, 0x35, KeyEvent.KEYCODE_CAPS_LOCK, 0x3A, KeyEvent.KEYCODE_F11, 0x57,
            KeyEvent.KEYCODE_F12, 0x58, KeyEvent.KEYCODE_SYSRQ, 0x137, KeyEvent.KEYCODE_SCROLL_LOCK, 0x46,
            KeyEvent.KEYCODE_BREAK, 0x145, KeyEvent.KEYCODE_INSERT, 0x152, KeyEvent.KEYCODE_MOVE_HOME, 0x147,
            KeyEvent.KEYCODE_PAGE_UP, 0x149, KeyEvent.KEYCODE_FORWARD_DEL, 0x153, KeyEvent.KEYCODE_MOVE_END, 0x14F,
            KeyEvent.KEYCODE_PAGE_DOWN, 0x151, KeyEvent.KEYCODE_DPAD_RIGHT, 0x14D, KeyEvent.KEYCODE_DPAD_LEFT, 0x14B,
            KeyEvent.KEYCODE_DPAD_DOWN, 0x150, KeyEvent.KEYCODE_DPAD_UP, 0x148, KeyEvent.KEYCODE_NUM_LOCK, 0x45,
            KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x135, KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x37,
            KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x4A, KeyEvent.KEYCODE_NUMPAD_ADD, 0x4E,
            KeyEvent.KEYCODE_NUMPAD_ENTER, 0x11C, KeyEvent.KEYCODE_NUMPAD_DOT, 0x53,
            KeyEvent.KEYCODE_CTRL_LEFT, 0x1D, KeyEvent.KEYCODE_SHIFT_LEFT, 0x2A, KeyEvent.KEYCODE_ALT_LEFT, 0x38,
            KeyEvent.KEYCODE_META_LEFT, 0x15B, KeyEvent.KEYCODE_CTRL_RIGHT, 0x11D, KeyEvent.KEYCODE_SHIFT_RIGHT, 0x36,
            KeyEvent.KEYCODE_ALT_RIGHT, 0x138, KeyEvent.KEYCODE_META_RIGHT, 0x15C};

    static {
        for (int i = 0; i < LETTERS.length; i++) KEYMAP[KeyEvent.KEYCODE_A + i] = LETTERS[i];
        KEYMAP[KeyEvent.KEYCODE_0] = 0x0B;
        // Digits 1 to 9 map to scan codes 2 to 10, so KEYCODE_5 gives 6, while 0 sits after 9 at
        // 0x0B.
        for (int i = 1; i <= 9; i++) KEYMAP[KeyEvent.KEYCODE_0 + i] = i + 1;
        // F1 to F10 are consecutive from 0x3B; F11 and F12 are not next in the scan set, so they
        // come from OTHERS.
        for (int i = 0; i < 10; i++) KEYMAP[KeyEvent.KEYCODE_F1 + i] = 0x3B + i;
        for (int i = 0; i < 10; i++) KEYMAP[KeyEvent.KEYCODE_NUMPAD_0 + i] = NUMPAD[i];
        for (int i = 0; i < OTHERS.length; i += 2) KEYMAP[OTHERS[i]] = OTHERS[i + 1];
    }

    private final MaxviewerCommunicator communicator;
    /**
     * A set, so a key auto-repeating its down is stored once; insertion order fixes the order of
     * releases.
     */
    private final Set<Integer> held = new LinkedHashSet<>();

    public MaxviewerKeyboard(MaxviewerCommunicator communicator) {
        this.communicator = communicator;
    }

    /** Sends a key down/up; key code 0 with ACTION_UP releases every held key. */
    public boolean processLocalKeyEvent(int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (keyCode == 0 && action == KeyEvent.ACTION_UP) {
            // Each release goes out with all modifier flags false.
            for (int code : held) communicator.KeyEvent(false, code, false, false, false);
            held.clear();
            return true;
        }
        // The range check keeps zero, negative or too-large key codes from indexing outside the
        // table.
        int code = keyCode > 0 && keyCode < KEYMAP.length ? KEYMAP[keyCode] : 0;
        // Returning false lets the caller handle unmapped keys and actions other than down and up.
        if (code == 0 || (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP)) return false;
        boolean down = action == KeyEvent.ACTION_DOWN;
        // The modifier flags come from the event's own meta state, not from the keys recorded in
        // held.
        communicator.KeyEvent(down, code, event.isCtrlPressed(), event.isAltPressed(), event.isShiftPressed());
        if (down) held.add(code);
        else held.remove(code);
        return true;
    }
}
