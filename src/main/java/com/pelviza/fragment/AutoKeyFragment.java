/*
 * Builds one view per saved AutoKeyboardData row of the style set in preferences, tags each view
 * with its row, and turns touches on them into remote input through MaxviewerCommunicator.
 * KeyTouch and PadTouch receive the touches. apply() maps a key code to a mouse button, a wheel
 * step, a cursor or touch mode switch, the tilt sensor, or a keyboard key. Everything held down is
 * recorded in fields (heldKeys, heldButtons, cursorOn, touchOn, sensorData, the pad's mouse loop)
 * so onDestroyView can let all of it go. The mouse pad and the gyroscope both move the pointer
 * through moveMouse, carrying fractional pixels over between steps. newInstance must run first,
 * because it sets the static deskHandlerInterface.
 */
package com.pelviza.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviza.Interface.DeskHandlerInterface;
import com.pelviza.db.AutoKeyboardData;
import com.pelviza.db.DBSQLManager;
import com.pelviza.input.MaxviewerPointer;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;
import com.pelviza.view.KeyRockerView;

import java.util.HashSet;

/**
 * Plays the macro keys of the current style as EditAutoKeyFragment saved them. "nor" keys hold
 * their code while pressed, "state" keys toggle it; codes 8081..8085 are mouse buttons and wheel,
 * 8086 the soft cursor, 8087 touch on the desktop, 8088 the tilt sensor moving the mouse. The
 * "Dir" pad sends its four direction keys, the "mouse" pad moves the mouse.
 */
public class AutoKeyFragment extends Fragment implements SensorEventListener {

    /**
     * apply() tests these codes before its generic code > 0 branch, so a key with one of them
     * never sends a keyboard event.
     */
    static final int MOUSE_LEFT = 8081, MOUSE_RIGHT = 8082, MOUSE_MIDDLE = 8083, WHEEL_UP = 8084,
            WHEEL_DOWN = 8085, CURSOR = 8086, TOUCH = 8087, SENSOR = 8088;
    // Pad offsets are multiplied by this and the mouse speed for the pixels of one step.
    private static final float MOUSE_STEP = 4f;
    /**
     * Milliseconds between mouseMove steps, roughly 60 steps a second.
     */
    private static final long MOUSE_PERIOD = 16;

    /**
     * Static and overwritten by every newInstance call, so each instance uses the interface from
     * the latest call.
     */
    private static DeskHandlerInterface deskHandlerInterface;

    private RelativeLayout parentLayout;
    private Typeface typeface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Keyboard codes held down by keys, let go when the fragment goes.
    private final HashSet<Integer> heldKeys = new HashSet<>();
    /**
     * Bit set of the MaxviewerPointer button flags that keys currently hold down.
     */
    private int heldButtons;
    private boolean cursorOn, touchOn;
    private SensorManager sensorManager;
    /**
     * Rest fields keep the fraction of a pixel left over from each sensor event for the next
     * event.
     */
    private float sensorSpeedX, sensorSpeedY, sensorRestX, sensorRestY;
    /**
     * Screen rotation read when the sensor is switched on or re-registered in onResume. It maps
     * gyroscope axes to screen axes.
     */
    private int rotation;
    // The sensor key's data while it is on.
    private AutoKeyboardData sensorData;
    /**
     * mouseX and mouseY are the mouse pad's offset from its centre, each within -1..1 and with a
     * combined length of at most 1. mouseRest holds the sub-pixel carry of the loop.
     */
    private float mouseX, mouseY, mouseSpeed, mouseRestX, mouseRestY;
    /**
     * Guards against posting mouseMove a second time while it is already running.
     */
    private boolean mouseMoving;

    public static AutoKeyFragment newInstance(DeskHandlerInterface deskHandlerInterface) {
        AutoKeyFragment.deskHandlerInterface = deskHandlerInterface;
        return new AutoKeyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_key, container, false);
        parentLayout = view.findViewById(R.id.rl_auto_key_play);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "iconfont.ttf");
        view.findViewById(R.id.tv_auto_key_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deskHandlerInterface.editAutoKey(2);
            }
        });
        view.findViewById(R.id.tv_auto_key_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deskHandlerInterface.closeAutoKey();
            }
        });
        // Only keys of the currently chosen style are built; every one is added to parentLayout by
        // addKey.
        String config = SharePerferenceUtils.getInstance().getAutoKeyStyle();
        for (AutoKeyboardData data : DBSQLManager.getDBManager(getActivity()).queryAutoKeyByConfig(config)) {
            addKey(data);
        }
        return view;
    }

    /** True while the touch key is on: touches on the desktop area then go through fragmentHandler. */
    public boolean activityOperation() {
        return touchOn;
    }

    /**
     * Forwards the event whatever touchOn is; only activityOperation reports whether touch mode is
     * on.
     */
    public void fragmentHandler(MotionEvent event) {
        deskHandlerInterface.activityHandleMove(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addKey(AutoKeyboardData data) {
        View key;
        // Fallback sizes in pixels: 130 for a plain key, raised to 360 below for a pad.
        int size = 130;
        if ("Dir".equals(data.keyType) || "mouse".equals(data.keyType)) {
            KeyRockerView rocker = new KeyRockerView(getActivity());
            if ("Dir".equals(data.keyType)) {
                rocker.setLabel(data.dirT, data.dirB, data.dirR, data.dirL);
            } else {
                rocker.setMouse(getString(R.string.mouse));
            }
            rocker.setOnTouchListener(new PadTouch());
            key = rocker;
            size = 360;
        } else {
            TextView text = new TextView(getActivity());
            text.setText(EditAutoKeyFragment.funLabel(data.keyLabel, data.keyCode));
            text.setTextSize(20);
            text.setLines(1);
            text.setTypeface(typeface);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(getResources().getColor(R.color.white_tex));
            // "state" keys get the round background. KeyTouch swaps it to shape_type_key_rangle
            // while the key is on.
            text.setBackgroundResource("state".equals(data.keyType) ? R.drawable.shape_auto_key_bg_circle : R.drawable.shape_auto_key_bg);
            text.setOnTouchListener(new KeyTouch());
            key = text;
        }
        // Both touch listeners read the row back from this tag, so it must be set before any
        // touch.
        key.setTag(data);
        // The saved size, else the size the editor gives new keys.
        int width = data.rightPos - data.leftPos, height = data.bottomPos - data.topPos;
        // For example, leftPos 100 and rightPos 100 give width 0, so the plain key falls back to
        // 130.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width > 0 ? width : size, height > 0 ? height : size);
        params.leftMargin = data.alignLeft;
        params.topMargin = data.alignTop;
        // Scale is applied only when both strings are present. Float.parseFloat throws
        // NumberFormatException on text that is not a number.
        if (!StringUtils.isEmpty(data.scaleW) && !StringUtils.isEmpty(data.scaleH)) {
            key.setScaleX(Float.parseFloat(data.scaleW));
            key.setScaleY(Float.parseFloat(data.scaleH));
        }
        parentLayout.addView(key, params);
    }

    /** Presses (on) or lets go of what a key code stands for. */
    private void apply(AutoKeyboardData data, boolean on) {
        MaxviewerCommunicator communicator = MaxviewerCommunicator.communicator;
        int code = data.keyCode;
        if (code == MOUSE_LEFT || code == MOUSE_RIGHT || code == MOUSE_MIDDLE) {
            int flag = code == MOUSE_LEFT ? MaxviewerPointer.BUTTON_LEFT
                    : code == MOUSE_RIGHT ? MaxviewerPointer.BUTTON_RIGHT : MaxviewerPointer.BUTTON_MIDDLE;
            // Keeps heldButtons in step with what was sent. Holding LEFT and pressing RIGHT gives
            // LEFT|RIGHT, and then letting go of LEFT leaves RIGHT.
            heldButtons = on ? heldButtons | flag : heldButtons & ~flag;
            communicator.pointer.mouseButton(flag, on);
        } else if (code == WHEEL_UP || code == WHEEL_DOWN) {
            // One wheel step per press; letting go sends nothing. A "state" key scrolls only when
            // it is toggled on.
            if (on) {
                communicator.pointer.wheel(code == WHEEL_UP ? 1 : -1);
            }
        } else if (code == CURSOR) {
            cursorOn = on;
            // 1 is the soft cursor (mouse mode), 2 plain touch.
            deskHandlerInterface.changeSoftType(on ? 1 : 2);
        } else if (code == TOUCH) {
            touchOn = on;
        } else if (code == SENSOR) {
            sensor(data, on);
        } else if (code > 0) {
            // HashSet add and remove return whether the set changed. The event is sent only then,
            // so a code already down is not pressed again and a code not held is not let go.
            if (on ? heldKeys.add(code) : heldKeys.remove(code)) {
                communicator.KeyEvent(on, code, false, false, false);
            }
        }
    }

    private void sensor(AutoKeyboardData data, boolean on) {
        // Remembered while on, so onResume can register the listener again after onPause.
        sensorData = on ? data : null;
        if (sensorManager == null) {
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        }
        // Always unregistered first. Switching on twice then never registers twice, and switching
        // off stops the events.
        sensorManager.unregisterListener(this);
        if (on) {
            // 0 means unset: the editor's defaults 20 and 15.
            sensorSpeedX = data.sensorSpeedX == 0 ? 20 : data.sensorSpeedX;
            sensorSpeedY = data.sensorSpeedY == 0 ? 15 : data.sensorSpeedY;
            // Leftover fractions from an earlier session are dropped.
            sensorRestX = sensorRestY = 0;
            rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // Without a gyroscope nothing is registered and the key has no effect, but sensorData
            // stays set.
            if (gyroscope != null) {
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Turning the device left/right moves the mouse sideways, tilting it moves it up/down; the
        // gyroscope's axes are the device's, so they are turned to the screen's.
        float ax = event.values[0], ay = event.values[1], dx, dy;
        // Gyroscope values are rates of turn around the device's x and y axes. In ROTATION_0, for
        // example, ay = 0.5 with speed 20 adds -10 to sensorRestX.
        if (rotation == Surface.ROTATION_90) {
            dx = -ax;
            dy = ay;
        } else if (rotation == Surface.ROTATION_270) {
            dx = ax;
            dy = -ay;
        } else if (rotation == Surface.ROTATION_180) {
            dx = ay;
            dy = ax;
        } else {
            dx = -ay;
            dy = -ax;
        }
        sensorRestX += dx * sensorSpeedX;
        sensorRestY += dy * sensorSpeedY;
        // The cast truncates toward zero and the rest carries over. 0.3 + 0.9 = 1.2 sends 1 and
        // keeps 0.2; -1.7 sends -1 and keeps -0.7.
        int mx = (int) sensorRestX, my = (int) sensorRestY;
        sensorRestX -= mx;
        sensorRestY -= my;
        moveMouse(mx, my);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // sensor() also reads the speeds and the rotation again, which may have changed while
        // paused.
        if (sensorData != null) {
            sensor(sensorData, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the listener is dropped. sensorData is kept, so the sensor comes back on resume.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    private void moveMouse(int dx, int dy) {
        // Nothing is sent when the step rounds to zero pixels.
        if (dx == 0 && dy == 0) {
            return;
        }
        MaxviewerCommunicator communicator = MaxviewerCommunicator.communicator;
        MaxviewerPointer pointer = communicator.pointer;
        // Kept inside the remote display, in the pointer's display coordinates.
        int maxX = (int) (communicator.remoteWidth / communicator.adjustScaleX) - 1;
        int maxY = (int) (communicator.remoteHeight / communicator.adjustScaleY) - 1;
        pointer.moveMouse(Math.max(0, Math.min(pointer.getX() + dx, maxX)), Math.max(0, Math.min(pointer.getY() + dy, maxY)));
    }

    private final Runnable mouseMove = new Runnable() {
        @Override
        public void run() {
            // Stops once the pad is released or held exactly at its centre. Clearing mouseMoving
            // lets the next touch start the loop again.
            if (mouseX == 0 && mouseY == 0) {
                mouseMoving = false;
                return;
            }
            // With offset 0.5, speed 2.5 and MOUSE_STEP 4, each 16 ms step adds 5 pixels.
            mouseRestX += mouseX * mouseSpeed * MOUSE_STEP;
            mouseRestY += mouseY * mouseSpeed * MOUSE_STEP;
            int mx = (int) mouseRestX, my = (int) mouseRestY;
            mouseRestX -= mx;
            mouseRestY -= my;
            moveMouse(mx, my);
            handler.postDelayed(this, MOUSE_PERIOD);
        }
    };

    /** A "nor" or "state" key, held by the finger that went down on it. */
    class KeyTouch implements View.OnTouchListener {
        /**
         * The id of the finger that pressed this key, or -1 when none; only that finger's lift
         * lets the key go.
         */
        private int pointerId = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            AutoKeyboardData data = (AutoKeyboardData) v.getTag();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pointerId = event.getPointerId(0);
                if ("state".equals(data.keyType)) {
                    // A "state" key flips on each press and ignores the finger lifting, so it
                    // stays on until pressed again.
                    boolean on = !v.isSelected();
                    v.setSelected(on);
                    v.setBackgroundResource(on ? R.drawable.shape_type_key_rangle : R.drawable.shape_auto_key_bg_circle);
                    apply(data, on);
                } else {
                    v.setAlpha(0.6f);
                    apply(data, true);
                }
            } else if (pointerId != -1 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointerId))) {
                pointerId = -1;
                if (!"state".equals(data.keyType)) {
                    v.setAlpha(1f);
                    apply(data, false);
                }
            }
            return true;
        }
    }

    /** The Dir pad sends its direction keys, the mouse pad moves the mouse while held off centre. */
    class PadTouch implements View.OnTouchListener {
        private int pointerId = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            KeyRockerView rocker = (KeyRockerView) v;
            AutoKeyboardData data = (AutoKeyboardData) v.getTag();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pointerId = event.getPointerId(0);
                // 0 means unset: the editor's default 2.5.
                mouseSpeed = data.mouseSpeed == 0 ? 2.5f : data.mouseSpeed;
            }
            // findPointerIndex gives -1 when the tracked finger is not in this event, so events
            // with no tracked finger are ignored.
            int index = pointerId == -1 ? -1 : event.findPointerIndex(pointerId);
            if (index < 0) {
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == index)) {
                pointerId = -1;
                rocker.down();
                if ("Dir".equals(data.keyType)) {
                    rocker.releaseKeys();
                } else {
                    // Zeroing the offset makes the running mouseMove stop itself on its next step.
                    mouseX = mouseY = 0;
                }
                return true;
            }
            // Other actions, such as a second finger going down, change nothing.
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                return true;
            }
            float x = event.getX(index), y = event.getY(index);
            rocker.update(x, y);
            // Half the width is used for both axes. On a 360-pixel pad, a touch at (360, 180)
            // gives (1, 0). A touch at (360, 360) gives (1, 1), length 1.414, scaled down to
            // (0.707, 0.707).
            float half = v.getWidth() / 2f;
            float nx = (x - half) / half, ny = (y - half) / half;
            float length = (float) Math.hypot(nx, ny);
            if (length > 1) {
                nx /= length;
                ny /= length;
            }
            if ("Dir".equals(data.keyType)) {
                // A small dead zone round the centre presses nothing.
                if (length > 0.2f) {
                    rocker.moveRocker();
                } else {
                    rocker.releaseKeys();
                }
            } else {
                mouseX = nx;
                mouseY = ny;
                if (!mouseMoving) {
                    mouseMoving = true;
                    handler.post(mouseMove);
                }
            }
            return true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nothing stays held once the keys are gone.
        handler.removeCallbacks(mouseMove);
        mouseMoving = false;
        mouseX = mouseY = 0;
        sensorData = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        MaxviewerCommunicator communicator = MaxviewerCommunicator.communicator;
        // Every key code still held gets a key-up, so the remote side is not left with keys stuck
        // down.
        for (int code : heldKeys) {
            communicator.KeyEvent(false, code, false, false, false);
        }
        heldKeys.clear();
        for (int flag : new int[]{MaxviewerPointer.BUTTON_LEFT, MaxviewerPointer.BUTTON_RIGHT, MaxviewerPointer.BUTTON_MIDDLE}) {
            if ((heldButtons & flag) != 0) {
                communicator.pointer.mouseButton(flag, false);
            }
        }
        heldButtons = 0;
        // Dir pads hold their direction keys inside KeyRockerView, not in heldKeys, so they are
        // released here one pad at a time.
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            if (parentLayout.getChildAt(i) instanceof KeyRockerView
                    && "Dir".equals(((AutoKeyboardData) parentLayout.getChildAt(i).getTag()).keyType)) {
                ((KeyRockerView) parentLayout.getChildAt(i)).releaseKeys();
            }
        }
        // Goes back to plain touch (2) only if a cursor key had switched the soft cursor on.
        if (cursorOn) {
            deskHandlerInterface.changeSoftType(2);
            cursorOn = false;
        }
        touchOn = false;
    }
}
