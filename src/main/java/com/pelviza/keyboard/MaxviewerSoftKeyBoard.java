/*
 * Draws an on-screen PC keyboard laid out from ROWS and turns touches into key events for the
 * communicator. start with a communicator lays out keys for sending, handled by onTouch; start
 * with a listener lays them out for picking, handled by onTouchAutoKey, which reports one tapped
 * key under the tag from setEditKey. In sending mode each pointer id is tied to the key it landed
 * on, and press and release keep per-key flags that decide when a modifier latches and when it is
 * let go. stop() lets go of everything, and onMeasure uses the size passed to start once there is
 * one.
 */
package com.pelviza.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.pelviza.Interface.SetAutoKeyInterface;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.SharePerferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An on-screen PC keyboard. Each finger holds one key: down on touch, up on release, with scan
 * codes as KeyEvent takes them (set 1, 0x100 = extended). Shift, Ctrl or Alt tapped alone stays
 * held for the next key; tapping it again lets it go. In picker mode (start(w, h, listener)) a
 * touched key is only reported through setAutoKey.
 */
public class MaxviewerSoftKeyBoard extends View {

    // label|hex scan code[|width in units], 15 units a row.
    private static final String[] ROWS = {
            "Esc|01 F1|3B F2|3C F3|3D F4|3E F5|3F F6|40 F7|41 F8|42 F9|43 F10|44 F11|57 F12|58 Ins|152 Del|153",
            "`|29 1|02 2|03 3|04 4|05 5|06 6|07 7|08 8|09 9|0A 0|0B -|0C =|0D Backspace|0E|2",
            "Tab|0F|1.5 q|10 w|11 e|12 r|13 t|14 y|15 u|16 i|17 o|18 p|19 [|1A ]|1B \\|2B|1.5",
            "Caps|3A|1.75 a|1E s|1F d|20 f|21 g|22 h|23 j|24 k|25 l|26 ;|27 '|28 Enter|1C|2.25",
            "Shift|2A|2.25 z|2C x|2D c|2E v|2F b|30 n|31 m|32 ,|33 .|34 /|35 Shift|36|2.75",
            "Ctrl|1D|1.5 Win|15B|1.25 Alt|38|1.25 Space|39|5 Alt|138 Ctrl|11D ←|14B ↑|148 ↓|150 →|14D"
    };
    /**
     * Each row spans 15 units, so a one-unit key is w / 15 wide.
     */
    private static final float UNITS = 15f;

    private static class Key {
        String label;
        int code;
        float units;
        RectF rect = new RectF();
        /**
         * pressed: a finger is on the key; sent: its last event was a down; latched: a modifier
         * kept down for the next key; used: a modifier that goes up when its finger lifts.
         */
        boolean pressed, sent, latched, used;

        boolean isModifier() {
            // Left and right Shift, Ctrl and Alt only; Win and Caps are ordinary keys here.
            return code == 0x2A || code == 0x36 || code == 0x1D || code == 0x11D || code == 0x38 || code == 0x138;
        }
    }

    private final List<Key> keys = new ArrayList<>();
    /**
     * Pointer id to the key it went down on, so the release reaches that key even if the finger
     * slid onto another.
     */
    private final SparseArray<Key> pointers = new SparseArray<>();
    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MaxviewerCommunicator communicator;
    private SetAutoKeyInterface autoKeyInterface;
    private String editTag;
    private Key pickKey;
    /**
     * Caps state kept only for drawing; it flips on each Caps press.
     */
    private boolean capsOn;
    private int boardWidth, boardHeight;

    public MaxviewerSoftKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(MaxviewerCommunicator communicator, int w, int h) {
        this.communicator = communicator;
        layoutKeys(w, h);
    }

    public void start(int w, int h, SetAutoKeyInterface autoKeyInterface) {
        this.autoKeyInterface = autoKeyInterface;
        layoutKeys(w, h);
    }

    public void setEditKey(String tag) {
        editTag = tag;
    }

    private void layoutKeys(int w, int h) {
        boardWidth = w;
        boardHeight = h;
        keys.clear();
        // The gap is 6% of the smaller of row height and unit width: w = 1500, h = 600 gives 100
        // and 100, so 6 px on each side.
        float rowH = h / (float) ROWS.length, unitW = w / UNITS, pad = Math.min(rowH, unitW) * 0.06f;
        for (int r = 0; r < ROWS.length; r++) {
            float x = 0;
            for (String item : ROWS[r].split(" ")) {
                String[] p = item.split("\\|");
                Key k = new Key();
                k.label = p[0];
                // Codes are hex, so "152" becomes 0x152.
                k.code = Integer.parseInt(p[1], 16);
                k.units = p.length > 2 ? Float.parseFloat(p[2]) : 1f;
                // x counts units from the row start: Tab takes 0..1.5, so q spans 1.5..2.5.
                k.rect.set(x * unitW + pad, r * rowH + pad, (x + k.units) * unitW - pad, (r + 1) * rowH - pad);
                x += k.units;
                keys.add(k);
            }
        }
        // requestLayout makes onMeasure pick up the new board size.
        requestLayout();
        invalidate();
    }

    /**
     * The first key whose rectangle holds the point; the gaps between keys give null.
     */
    private Key findKey(float x, float y) {
        for (Key k : keys) {
            if (k.rect.contains(x, y)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Reads sent, so a latched modifier still counts as held.
     */
    private boolean held(int code1, int code2) {
        for (Key k : keys) {
            if (k.sent && (k.code == code1 || k.code == code2)) {
                return true;
            }
        }
        return false;
    }

    private void send(boolean down, Key k) {
        k.sent = down;
        if (communicator != null) {
            // Flags are read after sent is set, so a modifier's own down reports itself held and
            // its own up does not, unless the other side's key is still down.
            communicator.KeyEvent(down, k.code, held(0x1D, 0x11D), held(0x38, 0x138), held(0x2A, 0x36));
        }
    }

    private void press(Key k) {
        // A 20 ms buzz on each press when the vibration preference is on.
        if (SharePerferenceUtils.getInstance().getMKVibrateTag()) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(20);
            }
        }
        k.pressed = true;
        if (k.isModifier()) {
            // A latched modifier touched again is let go on release.
            k.used = k.latched;
            // A latched modifier already sent its down, so no second down is sent.
            if (!k.sent) {
                send(true, k);
            }
            return;
        }
        // Modifiers under a finger while another key is pressed are marked used, so they go up
        // when lifted instead of latching.
        for (Key m : keys) {
            if (m.isModifier() && m.pressed) {
                m.used = true;
            }
        }
        // Caps toggles before its down is sent.
        if (k.code == 0x3A) {
            capsOn = !capsOn;
        }
        send(true, k);
    }

    private void release(Key k) {
        k.pressed = false;
        if (k.isModifier()) {
            // Tapping Shift alone latches it; a following tap on 'a' sends 'a' down with Shift,
            // 'a' up, then Shift up from the loop below.
            if (k.used) {
                k.latched = false;
                send(false, k);
            } else {
                k.latched = true;
            }
            return;
        }
        send(false, k);
        // After the key's own up, latched modifiers not under a finger are released.
        for (Key m : keys) {
            if (m.latched && !m.pressed) {
                m.latched = false;
                send(false, m);
            }
        }
    }

    public boolean onTouch(MotionEvent event) {
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Key k = findKey(event.getX(index), event.getY(index));
                // Ignored when this pointer already holds a key or another finger is on the same
                // key.
                if (k != null && pointers.get(id) == null && !k.pressed) {
                    pointers.put(id, k);
                    press(k);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Key k = pointers.get(id);
                // Removed before release so the pointer id is free whether or not it held a key.
                pointers.remove(id);
                if (k != null) {
                    release(k);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture lets go of every key, not just this pointer's.
                stop();
                break;
        }
        invalidate();
        return true;
    }

    public boolean onTouchAutoKey(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // pickKey is also what onDraw highlights while the finger is down.
                pickKey = findKey(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                Key k = pickKey;
                pickKey = null;
                // Reported only when the finger lifts on the same key it went down on and both the
                // listener and an edit tag are set.
                if (k != null && k == findKey(event.getX(), event.getY()) && autoKeyInterface != null && editTag != null) {
                    // Keys drawn as symbols are handed over without a label; the editor names them.
                    boolean symbol = k.code == 0x0E || k.code == 0x15B || k.code == 0x148 || k.code == 0x150 || k.code == 0x14B || k.code == 0x14D;
                    autoKeyInterface.setAutoKey(editTag, k.code, symbol ? "" : k.label);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pickKey = null;
                break;
        }
        invalidate();
        return true;
    }

    // Lets go of every key still down on the remote side.
    public void stop() {
        for (Key k : keys) {
            k.pressed = false;
            k.latched = false;
            k.used = false;
            if (k.sent) {
                // Up events go only to keys whose down was sent, latched modifiers included.
                send(false, k);
            }
        }
        pointers.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before start, boardWidth is 0 and normal measuring applies; afterwards the size from
        // start wins over the parent's specs.
        if (boardWidth > 0) {
            setMeasuredDimension(boardWidth, boardHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xE0131417);
        // Letters show in upper case when exactly one of Caps and Shift is active, so Caps on with
        // Shift held shows lower case.
        boolean upper = capsOn ^ held(0x2A, 0x36);
        float textSize = boardHeight / (float) ROWS.length * 0.32f;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (Key k : keys) {
            // Pressed or picked keys get the brightest fill, latched modifiers and an active Caps
            // the middle one, the rest the base colour.
            keyPaint.setColor(k.pressed || k == pickKey ? 0xFF3299CC : k.latched || (k.code == 0x3A && capsOn) ? 0xFF1B6E94 : 0xFF363842);
            float r = k.rect.height() * 0.12f;
            canvas.drawRoundRect(k.rect, r, r, keyPaint);
            // Only one-character labels change case, so "Esc" stays as it is.
            String label = upper && k.label.length() == 1 ? k.label.toUpperCase() : k.label;
            textPaint.setTextSize(textSize);
            float tw = textPaint.measureText(label), maxW = k.rect.width() * 0.85f;
            // Text wider than 85% of the key shrinks to fit: width 120 with room for 60 halves the
            // size.
            if (tw > maxW) {
                textPaint.setTextSize(textSize * maxW / tw);
            }
            // The baseline sits half of ascent plus descent below the centre, which centres the
            // glyphs vertically.
            canvas.drawText(label, k.rect.centerX(), k.rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
