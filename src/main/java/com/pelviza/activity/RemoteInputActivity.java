/*
 * Turns a scanned desktop code into an input-only MaxviewerCommunicator session and forwards this
 * screen's touches to it. onCreate decodes the code, fills the connection bean, creates and sets
 * up the communicator before initView (which hands communicator.gamepad to the rocker), then
 * connects. The handler reacts to connect (22), drop (9) and refusal (5) messages. The touchpad
 * feeds the communicator's gesture detector, the rocker drives the left stick, and each key view
 * sends the key code found through the index kept as its tag. maintainConnection gates every
 * reconnect and is cleared on refusal and in onDestroy, which also removes the virtual pad if it
 * was added.
 */
package com.pelviza.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.pelviza.db.DBSQLManager;
import com.pelviza.db.GameKeyInfoData;
import com.pelviza.manager.ToastManager;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.maxviewer.Utils;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;
import com.pelviza.view.GameRockerView;
import com.pelviza.websocket.ConnectParseBean;

import java.util.ArrayList;

/**
 * Input-only connection to a desktop whose QR code was scanned ("scanData"): a touchpad and the
 * nine gamepad keys in the layout MoveKeyActivity saved under "common".
 */
public class RemoteInputActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private String TAG = "RemoteInputActivity";
    /**
     * Id of the virtual gamepad this screen adds; every key, stick, add and remove call uses the
     * same id.
     */
    private static final int GAME_PAD_DEVICE_ID = 255;
    /**
     * Request code and "from" extra: MoveKeyActivity returns "from" as its result code after a save.
     */
    private static final int MOVE_KEY_REQUEST = 1;
    /**
     * labels, keyIds, keyCodes, keyBg and keyBgPress are parallel arrays: index i is one key, e.g.
     * index 4 is "btnA", view iv_key_a, KEYCODE_BUTTON_A, desk_a. They must stay the same length,
     * since keys is sized by labels and the loops index the others with the same i.
     */
    private final String[] labels = {"lt", "lb", "rt", "rb", "btnA", "btnB", "btnX", "btnY"};
    private final int[] keyIds = {R.id.move_key_lt, R.id.move_key_lb, R.id.iv_key_rt, R.id.iv_key_rb,
            R.id.iv_key_a, R.id.iv_key_b, R.id.iv_key_x, R.id.iv_key_y};
    // What DeskHandlerFragment sends for the same labels; -1 and -2 are the triggers.
    private final int[] keyCodes = {-1, KeyEvent.KEYCODE_BUTTON_L1, -2, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y};
    /**
     * Background shown while a key is up; restored on lift or cancel.
     */
    private final int[] keyBg = {R.drawable.desk_lt, R.drawable.desk_lb, R.drawable.desk_rt, R.drawable.desk_rb,
            R.drawable.desk_a, R.drawable.desk_b, R.drawable.desk_x, R.drawable.desk_y};
    /**
     * Background shown while a key is held.
     */
    private final int[] keyBgPress = {R.drawable.desk_lt_p, R.drawable.desk_lb_p, R.drawable.desk_rt_p, R.drawable.desk_rb_p,
            R.drawable.desk_a_p, R.drawable.desk_b_p, R.drawable.desk_x_p, R.drawable.desk_y_p};
    /**
     * Filled by initView in labels order; each view's tag is its index here.
     */
    private final View[] keys = new View[labels.length];
    private GameRockerView rocker;
    private MaxviewerCommunicator communicator;
    private ProgressDialog pd;
    /**
     * True while the screen wants the link kept; message 9 and the reconnect runnable both check
     * it.
     */
    private boolean maintainConnection = false;
    /**
     * Set once the virtual pad is announced, so a reconnect does not add it again and onDestroy
     * removes only a pad that was added.
     */
    private boolean padAdded = false;
    /**
     * Milliseconds to wait after a drop before connecting again: 5 * 1000 = 5000.
     */
    private int reconnect_delay = 5 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The code holds "ip;forwardAddress;forwardPort;uuid;token".
        String scanData = getIntent().getStringExtra("scanData");
        // A missing extra stays null and falls into the failure branch below.
        String data = scanData == null ? null : MaxviewerCommunicator.QRcodeDecrypt(scanData);
        String[] fields = data == null ? new String[0] : data.split(";", -1);
        // Fewer than five fields or an empty ip ends the screen before any layout or connection
        // exists; communicator stays null, which onDestroy checks.
        if (fields.length < 5 || fields[0].length() == 0) {
            Log.e(TAG, "bad desk code: " + data);
            ToastManager.showLongToast(getString(R.string.erq_failure));
            finish();
            return;
        }
        setContentView(R.layout.activity_remote_input);
        ConnectParseBean bean = new ConnectParseBean();
        bean.ip = fields[0];
        bean.forwardAddress = fields[1];
        bean.forwardPort = fields[2];
        bean.uuid = fields[3];
        // The handler given here receives the link status messages handled below.
        communicator = new MaxviewerCommunicator(this, handler, MaxviewerCommunicator.CONNECT_TYPE_INPUT);
        communicator.init(bean);
        communicator.token = fields[4];
        communicator.initDevice();
        // Must follow the communicator's creation, since initView passes communicator.gamepad to
        // the rocker.
        initView();
        // connectCancel, handed to the dialog, only finishes the screen; onDestroy then ends the
        // session.
        pd = Utils.progressDialogShow(this, getString(R.string.info_progress_dialog_connecting),
                getString(R.string.info_progress_dialog_establishing), null, connectCancel);
        // Set before connect so a drop during the first attempt already schedules a retry.
        maintainConnection = true;
        communicator.connect();
    }

    /**
     * Binds each key view, tags it with its array index, sends the rocker, touchpad and every key
     * to onTouch, then applies saved positions.
     */
    private void initView() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = findViewById(keyIds[i]);
            // onTouch reads this Integer back as the index into keyCodes and both background
            // arrays.
            keys[i].setTag(i);
            keys[i].setOnTouchListener(this);
        }
        rocker = findViewById(R.id.key_direction);
        rocker.setGamepadDevice(communicator.gamepad, GAME_PAD_DEVICE_ID, true);
        rocker.setOnTouchListener(this);
        findViewById(R.id.view_touch_pad).setOnTouchListener(this);
        findViewById(R.id.tv_move_key).setOnClickListener(this);
        layoutKeys();
    }

    /**
     * Lays the keys out as saved under "common"; without saved rows the layout's places stay.
     */
    private void layoutKeys() {
        // Rows come back in _id order; an empty list leaves every view where the layout placed it.
        ArrayList<GameKeyInfoData> viewList = DBSQLManager.getDBManager(this).queryGameView("common");
        for (GameKeyInfoData info : viewList) {
            // A row's label picks its view: "direction" is the rocker, a name from labels is that
            // key, anything else is skipped.
            View view = "direction".equals(info.label) ? rocker : null;
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals(info.label)) {
                    view = keys[i];
                }
            }
            if (view == null) {
                continue;
            }
            // MoveKeyActivity.reDrawView applies the stored row to the view.
            MoveKeyActivity.reDrawView(view, info);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masked action, so a second finger's pointer-down or pointer-up is neither ACTION_DOWN
        // nor ACTION_UP here.
        int action = event.getActionMasked();
        // Cancel counts as a lift so a key or stick never stays held when the system takes the
        // gesture away.
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (v.getId() == R.id.view_touch_pad) {
            // Every touchpad event, moves included, goes to the communicator's gesture detector.
            communicator.gesturesSimple.onTouchEvent(event);
        } else if (v == rocker) {
            // The left stick follows the finger and springs back when it lifts.
            if (up) {
                rocker.down();
                communicator.gamepad.onLeftThumb(GAME_PAD_DEVICE_ID, 0f, 0f);
            } else {
                // Down and move both update the stick from the touch point in the rocker's own
                // coordinates.
                rocker.update(event.getX(), event.getY());
            }
        } else {
            // The index set in initView, e.g. 2 for "rt", which sends -2.
            int i = (Integer) v.getTag();
            // Only a first-finger down presses; moves and extra fingers send nothing.
            if (action == MotionEvent.ACTION_DOWN) {
                communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID, keyCodes[i], KeyEvent.ACTION_DOWN);
                v.setBackgroundResource(keyBgPress[i]);
                // Only A, B, X and Y vibrate, as on the session's gamepad.
                if (i >= 4) {
                    StringUtils.gamepadVibrate(this, 40L, 40, 100);
                }
            } else if (up) {
                communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID, keyCodes[i], KeyEvent.ACTION_UP);
                v.setBackgroundResource(keyBg[i]);
            }
        }
        // Consumed every time so each view keeps receiving its gesture up to the lift.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_move_key) {
            // The request code also goes in as "from"; MoveKeyActivity returns it as the result
            // code after a save.
            Intent intent = new Intent(this, MoveKeyActivity.class);
            intent.putExtra("from", MOVE_KEY_REQUEST);
            startActivityForResult(intent, MOVE_KEY_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 means a layout was saved; a back press returns RESULT_CANCELED (0)
        // and the keys keep their places.
        if (requestCode == MOVE_KEY_REQUEST && resultCode == MOVE_KEY_REQUEST) {
            layoutKeys();
        }
    }

    Runnable connectCancel = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Posted 5000 ms after a drop; the flag is checked again at run time so a screen closed
     * meanwhile does not reconnect.
     */
    Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            if (maintainConnection) {
                communicator.connect();
            }
        }
    };

    /**
     * Created on the main thread while the activity is built, so its messages run there and may
     * touch the dialog and views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages of a link ended by onDestroy are dropped.
            if (isDestroyed()) {
                return;
            }
            switch (msg.what) {
                // 连接成功
                case 22:
                    Log.i(TAG, "input connected");
                    Utils.progressDialogDismiss(pd);
                    // The gamepad is started on every connect, reconnects included, but the
                    // virtual device is added only the first time.
                    communicator.gamepad.start();
                    if (!padAdded) {
                        padAdded = true;
                        communicator.gamepad.virtualDeviceAdded(GAME_PAD_DEVICE_ID);
                    }
                    break;
                // 断开，界面还在就重连
                case 9:
                    Log.i(TAG, "recv reconnect " + maintainConnection);
                    if (maintainConnection) {
                        // The dialog comes back while the retry waits.
                        if (!pd.isShowing()) {
                            pd.show();
                        }
                        handler.postDelayed(reconnect, reconnect_delay);
                    } else {
                        // A drop after the flag was cleared by refusal or teardown closes the
                        // screen instead of retrying.
                        finish();
                    }
                    break;
                // 桌面拒绝连接
                case 5:
                    Log.i(TAG, "input connect refused");
                    // Cleared first so a drop reported after the refusal does not schedule a
                    // retry.
                    maintainConnection = false;
                    Utils.progressDialogDismiss(pd);
                    ToastManager.showLongToast(getString(R.string.erq_failure));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued status messages and any pending reconnect before the link is torn down.
        handler.removeCallbacksAndMessages(null);
        // null when the code was refused before connecting
        if (communicator == null) {
            return;
        }
        // Cleared before disconnect so a drop that disconnect reports cannot schedule a retry.
        maintainConnection = false;
        Utils.progressDialogDismiss(pd);
        if (padAdded) {
            // The pad is removed while the link is still open, then the link is closed and the
            // device released.
            communicator.gamepad.virtualDeviceRemove(GAME_PAD_DEVICE_ID);
        }
        communicator.disconnect();
        communicator.uninitDevice();
    }
}
