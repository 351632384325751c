/*
 * Tracks local game controllers, both system-reported ones and those added through
 * virtualDeviceAdded, and forwards each as a remote pad through the communicator. Pads are kept
 * per device id, each holding the lowest free slot 0..3 from its first appearance; a fifth pad at
 * once is refused. Nothing reaches the remote until start() sets started; from then on a new pad
 * is announced with GamepadAdd plus its full state, and every input handler updates the pad's
 * fields and calls send, which drops a state equal to the last one sent. onInputDeviceAdded reads
 * inputManager, which inputDeviceMonitorStart sets, so the monitor must be started before it runs.
 */
package com.pelviza.input;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.StringUtils;

import java.util.Arrays;

/**
 * Local pads (real ones and the on-screen one) as remote Xbox 360 pads: GamepadAdd(deviceId,
 * slot 0..3, type 0), then the whole state through GamepadXbox360 each time it changes.
 */
public class MaxviewerGamepad implements InputManager.InputDeviceListener {
    private static final String TAG = "MaxviewerGamepad";
    private static final int TYPE_XBOX360 = 0;
    /**
     * Thumb-click bits, shared by buttonBit for real pads and by the on-screen thumb press and
     * release methods.
     */
    private static final int LTHUMB = 0x0040, RTHUMB = 0x0080;

    private final MaxviewerCommunicator communicator;
    /**
     * Keyed by device id; the remote slot lives inside each Pad, and a slot is free when no Pad in
     * here holds it.
     */
    private final SparseArray<Pad> pads = new SparseArray<>();
    private InputManager inputManager;
    /**
     * While false, pads are still collected and their fields updated, but GamepadAdd,
     * GamepadRemove and GamepadXbox360 are not called.
     */
    private boolean started;

    private static class Pad {
        final int index;
        int buttons, lx, ly, rx, ry, lt, rt;
        /**
         * Last state passed to GamepadXbox360; null forces the next send through, which announce
         * relies on.
         */
        int[] sent;

        Pad(int index) {
            this.index = index;
        }

        /**
         * A new array on each call, in the same order as GamepadXbox360's arguments, so it can be
         * stored as sent and compared with Arrays.equals later.
         */
        int[] state() {
            return new int[]{buttons, lx, ly, rx, ry, lt, rt};
        }
    }

    public MaxviewerGamepad(MaxviewerCommunicator communicator) {
        this.communicator = communicator;
    }

    public void inputDeviceMonitorStart() {
        inputManager = (InputManager) communicator.context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager == null) return;
        inputManager.registerInputDeviceListener(this, null);
        // Devices already attached when the listener is registered are run through the same pad
        // filter as ones plugged in later.
        for (int id : inputManager.getInputDeviceIds()) onInputDeviceAdded(id);
    }

    public void inputDeviceMonitorStop() {
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        // The pads are dropped without GamepadRemove, and slots are handed out from 0 again after
        // the next start.
        pads.clear();
        started = false;
    }

    /** The session is up: announce every known pad (again after a reconnect). */
    public void start() {
        started = true;
        // announce clears each pad's sent, so every pad's full current state goes out again even
        // if it matches what an earlier session got.
        for (int i = 0; i < pads.size(); i++) announce(pads.keyAt(i), pads.valueAt(i));
    }

    /**
     * Ids given here skip the isVirtual and source checks of onInputDeviceAdded and are registered
     * as pads straight away.
     */
    public void virtualDeviceAdded(int deviceId) {
        add(deviceId);
    }

    public void virtualDeviceRemove(int deviceId) {
        onInputDeviceRemoved(deviceId);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice d = inputManager.getInputDevice(deviceId);
        // Virtual input devices are ignored here, so they become pads only through
        // virtualDeviceAdded or a later event handler.
        if (d == null || d.isVirtual()) return;
        int s = d.getSources();
        // A device counts as a pad when its sources contain every bit of SOURCE_GAMEPAD or every
        // bit of SOURCE_JOYSTICK.
        if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            add(deviceId);
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Removal of an id that never became a pad sends nothing to the remote.
        if (pads.get(deviceId) == null) return;
        pads.remove(deviceId);
        if (started) communicator.GamepadRemove(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
    }

    /** action 0 down, 1 up; key code -1 is LT and -2 RT. */
    public boolean onKeyEvent(int deviceId, int keyCode, int action) {
        // add doubles as lookup: any device id reaching this method takes a slot on first use, and
        // it returns null only when all four slots are taken, in which case the event is left
        // unhandled.
        Pad p = add(deviceId);
        if (p == null) return false;
        // Actions other than down and up are swallowed: true is returned and nothing is sent.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return true;
        boolean down = action == KeyEvent.ACTION_DOWN;
        // Trigger keys are digital: full 255 while down, 0 once up.
        if (keyCode == -1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            p.lt = down ? 255 : 0;
        } else if (keyCode == -2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            p.rt = down ? 255 : 0;
        } else {
            int bit = buttonBit(keyCode);
            // Key codes without a button bit return false so the caller can handle them.
            if (bit == 0) return false;
            p.buttons = down ? p.buttons | bit : p.buttons & ~bit;
        }
        send(deviceId, p);
        return true;
    }

    /** x, y in -1..1, y growing downward. */
    public void onLeftThumb(int deviceId, float x, float y) {
        Pad p = add(deviceId);
        if (p == null) return;
        p.lx = thumb(x);
        // y is negated because the remote axis grows upward: a stick pushed fully up gives y = -1,
        // and thumb(1) = 32767.
        p.ly = thumb(-y);
        send(deviceId, p);
    }

    public void onRightThumb(int deviceId, float x, float y) {
        Pad p = add(deviceId);
        if (p == null) return;
        p.rx = thumb(x);
        p.ry = thumb(-y);
        send(deviceId, p);
    }

    public void onLeftThumbPress(int deviceId) {
        setButton(deviceId, LTHUMB, true);
    }

    public void onLeftThumbUp(int deviceId) {
        setButton(deviceId, LTHUMB, false);
    }

    public void onRightThumbPress(int deviceId) {
        setButton(deviceId, RTHUMB, true);
    }

    public void onRightThumbUp(int deviceId) {
        setButton(deviceId, RTHUMB, false);
    }

    /** A real pad's sticks, triggers and hat. */
    public boolean onMotionEvent(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        Pad p = add(e.getDeviceId());
        if (p == null) return false;
        InputDevice d = e.getDevice();
        // X/Y feed the left stick and Z/RZ the right stick, each with y negated as in onLeftThumb.
        p.lx = thumb(axis(e, d, MotionEvent.AXIS_X));
        p.ly = thumb(-axis(e, d, MotionEvent.AXIS_Y));
        p.rx = thumb(axis(e, d, MotionEvent.AXIS_Z));
        p.ry = thumb(-axis(e, d, MotionEvent.AXIS_RZ));
        // Pads report triggers on either the trigger or the brake/gas axis, so the larger of the
        // pair wins.
        p.lt = trigger(Math.max(axis(e, d, MotionEvent.AXIS_LTRIGGER), axis(e, d, MotionEvent.AXIS_BRAKE)));
        p.rt = trigger(Math.max(axis(e, d, MotionEvent.AXIS_RTRIGGER), axis(e, d, MotionEvent.AXIS_GAS)));
        // Only devices with a hat axis rewrite the low four d-pad bits, the same bits the DPAD key
        // codes set in buttonBit; hx = 1, hy = -1 gives 0x1 | 0x8 = 0x9.
        if (d != null && d.getMotionRange(MotionEvent.AXIS_HAT_X) != null) {
            float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            p.buttons = (p.buttons & ~0xF) | (hy < -0.5f ? 0x1 : 0) | (hy > 0.5f ? 0x2 : 0)
                    | (hx < -0.5f ? 0x4 : 0) | (hx > 0.5f ? 0x8 : 0);
        }
        send(e.getDeviceId(), p);
        return true;
    }

    /** The remote rumbles (0..255): vibrate the phone. */
    public void notification(int left_rumble, int left_trigger, int right_rumble) {
        // The strongest of the three values, capped at 255, sets the vibration strength; zero on
        // all three vibrates nothing.
        int strength = Math.min(255, Math.max(left_rumble, Math.max(left_trigger, right_rumble)));
        if (strength > 0) StringUtils.gamepadVibrate(communicator.context, 200L, strength, 100);
    }

    private Pad add(int deviceId) {
        Pad p = pads.get(deviceId);
        if (p != null) return p;
        // Finds the lowest free slot: with slots 0 and 2 taken, the loop stops at 1.
        int index = 0;
        while (index < 4 && slotUsed(index)) index++;
        if (index == 4) {
            Log.w(TAG, "no free slot for " + deviceId);
            return null;
        }
        p = new Pad(index);
        pads.put(deviceId, p);
        // Before start() the pad is only stored; start() announces it later.
        if (started) announce(deviceId, p);
        return p;
    }

    private boolean slotUsed(int index) {
        for (int i = 0; i < pads.size(); i++) if (pads.valueAt(i).index == index) return true;
        return false;
    }

    private void announce(int deviceId, Pad p) {
        communicator.GamepadAdd(deviceId, p.index, TYPE_XBOX360);
        // Clearing sent makes the following send unconditional, so the remote gets the pad's
        // complete state right after GamepadAdd.
        p.sent = null;
        send(deviceId, p);
    }

    private void setButton(int deviceId, int bit, boolean down) {
        Pad p = add(deviceId);
        if (p == null) return;
        p.buttons = down ? p.buttons | bit : p.buttons & ~bit;
        send(deviceId, p);
    }

    private void send(int deviceId, Pad p) {
        int[] s = p.state();
        // Repeated events with unchanged values, such as two moves with the same axes, are not
        // resent; before start, sent is left untouched.
        if (!started || Arrays.equals(s, p.sent)) return;
        p.sent = s;
        communicator.GamepadXbox360(deviceId, p.buttons, p.lx, p.ly, p.rx, p.ry, p.lt, p.rt);
    }

    private static float axis(MotionEvent e, InputDevice d, int axis) {
        float v = e.getAxisValue(axis);
        InputDevice.MotionRange r = d == null ? null : d.getMotionRange(axis, e.getSource());
        // Values inside the axis's flat range are forced to 0 so a resting stick reads centred;
        // without a device or range the raw value passes.
        return r != null && Math.abs(v) <= r.getFlat() ? 0 : v;
    }

    private static int thumb(float v) {
        // Scales -1..1 to signed 16 bits: 0.5 gives round(16383.5) = 16384 and -1 gives -32767;
        // the clamp bounds values beyond ±1.
        return Math.max(-32768, Math.min(32767, Math.round(v * 32767)));
    }

    private static int trigger(float v) {
        // Scales 0..1 to 0..255: 0.5 gives round(127.5) = 128; negative input becomes 0.
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    /**
     * Bit values as GamepadXbox360 takes them in its buttons argument; BACK and SELECT share one
     * bit, and 0 marks an unmapped key.
     */
    private static int buttonBit(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0x0001;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x0002;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x0004;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x0008;
            case KeyEvent.KEYCODE_BUTTON_START: return 0x0010;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 0x0020;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return LTHUMB;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return RTHUMB;
            case KeyEvent.KEYCODE_BUTTON_L1: return 0x0100;
            case KeyEvent.KEYCODE_BUTTON_R1: return 0x0200;
            case KeyEvent.KEYCODE_BUTTON_MODE: return 0x0400;
            case KeyEvent.KEYCODE_BUTTON_A: return 0x1000;
            case KeyEvent.KEYCODE_BUTTON_B: return 0x2000;
            case KeyEvent.KEYCODE_BUTTON_X: return 0x4000;
            case KeyEvent.KEYCODE_BUTTON_Y: return 0x8000;
            default: return 0;
        }
    }
}
