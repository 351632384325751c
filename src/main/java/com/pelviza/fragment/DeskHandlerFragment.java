/*
 * Turns touches on a full-screen layout into gamepad input for device 255 on
 * MaxviewerCommunicator.communicator.gamepad, showing pressed and released images on screen. A
 * touch first passes through viewTouch, which routes it by action. Downs are hit-tested by
 * downByPosition and sent on as key presses through downByViewId, or they place one of two
 * floating rockers. Moves drive whichever rocker a pointer owns, ups go to upFinger, and a cancel
 * releases everything. The shared keyList records, for each control, whether it is pressed and
 * which pointer holds it. Before any touches arrive, a saved layout from DBSQLManager can
 * reposition and rescale the keys.
 */
package com.pelviza.fragment;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelviza.Interface.DeskHandlerInterface;
import com.pelviza.activity.RemoteCanvasActivity;
import com.pelviza.bean.GameKeyStateBean;
import com.pelviza.db.DBSQLManager;
import com.pelviza.db.GameKeyInfoData;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.maxviewer.Utils;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;
import com.pelviza.view.GameRockerView;

import java.util.ArrayList;

public class DeskHandlerFragment extends Fragment {

    /**
     * The one cached instance: newInstance hands it out and releaseFragment drops it.
     */
    private static DeskHandlerFragment fragment;

    private String TAG = "DeskHandlerFragment";

    /**
     * Static, so each newInstance call replaces the callback even when it returns the cached
     * fragment; the close and edit buttons both call through it.
     */
    private static DeskHandlerInterface handlerInterface;

    private ImageView ivKeyA, ivKeyB, ivKeyX, ivKeyY, ivKeyTop, ivKeyDown, ivKeyLeft, ivKeyRight, ivEdit, ivFinish;

    private ImageView keyLt, keyLb, keyRt, keyRb, keyStart, keyBack;

    private GameRockerView leftRocker, rightRocker;

    private RelativeLayout gameItem, rlDir;

    /**
     * The top-left corner each rocker view was moved to when it was last shown; rockerMove
     * subtracts these from pointer positions.
     */
    private float leftRockerX, leftRockerY, rightRockerX, rightRockerY;

    /**
     * Passed as the device id on every gamepad call and to both rockers in initView.
     */
    private final int GAME_PAD_DEVICE_ID = 255;

    /**
     * Press state and owning pointer id for each control. The order set by initKeyList matters:
     * index 0 must be the left rocker and index 1 the right rocker, because rockerMove, upFinger
     * and releaseKeys read them by position.
     */
    private ArrayList<GameKeyStateBean> keyList;

    /**
     * These values match the label literals that layoutView compares against stored records.
     */
    private final String btnLt = "lt";

    private final String btnLb = "lb";

    private final String btnRt = "rt";

    private final String btnRb = "rb";

    private final String btnDir = "direction";

    private final String btnA = "btnA";

    private final String btnB = "btnB";

    private final String btnX = "btnX";

    private final String btnY = "btnY";

    private final String btnStart = "btnStart";

    private final String btnBack = "btnBack";

    /**
     * Written only by the up and down d-pad branches of downByViewId.
     */
    int viewId = 0;

    //左摇杆 上次抬起的时间
    private long leftRockerUpTime = 0;

    //右摇杆 上次抬起的时间
    private long rightRockerUpTime = 0;

    /**
     * Rows of the saved custom layout; initView replaces this list with the query result.
     */
    private ArrayList<GameKeyInfoData> viewList = new ArrayList<>();

    /**
     * Creates the fragment on the first call and returns the same object on later calls until
     * releaseFragment runs, but always installs the given callback.
     */
    public static DeskHandlerFragment newInstance(DeskHandlerInterface deskHandlerInterface) {
        if (fragment == null) {
            fragment = new DeskHandlerFragment();
        }
        handlerInterface = deskHandlerInterface;
        return fragment;
    }

    /**
     * After this, the next newInstance builds a new fragment; the static callback is kept until
     * newInstance replaces it.
     */
    public static void releaseFragment() {
        if (fragment != null) {
            fragment = null;
        }
    }

    public DeskHandlerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_desk_handler, container, false);
        // initView binds the views and applies any saved layout; initKeyList then builds the state
        // table that the touch handlers index into.
        initView(view);
        initKeyList();
        return view;
    }

    /**
     * 获取所在的父布局
     */
    public static ViewGroup getParent(View view) {
        // A null view has no parent, so the upward walk in getTotalScaleX and getTotalScaleY stops
        // here.
        if(view == null) {
            return null;
        }

        ViewParent parent = view.getParent();

        // The top of a view tree has a parent that is not a View, so the result is null there and
        // the scale walks end.
        if(parent instanceof View) {
            return (ViewGroup)parent;
        }

        return null;
    }

    private void initView(View view) {
        ivKeyA = view.findViewById(R.id.iv_key_a);
        ivKeyB = view.findViewById(R.id.iv_key_b);
        ivKeyX = view.findViewById(R.id.iv_key_x);
        ivKeyY = view.findViewById(R.id.iv_key_y);
        ivKeyTop = view.findViewById(R.id.key_top);
        ivKeyDown = view.findViewById(R.id.key_bottom);
        ivKeyLeft = view.findViewById(R.id.key_left);
        ivKeyRight = view.findViewById(R.id.key_right);
        keyLb = view.findViewById(R.id.iv_key_lb);
        keyLt = view.findViewById(R.id.iv_key_lt);
        keyRb = view.findViewById(R.id.iv_key_rb);
        keyRt = view.findViewById(R.id.iv_key_rt);
        keyBack = view.findViewById(R.id.key_back);
        keyStart = view.findViewById(R.id.key_start);
        leftRocker = view.findViewById(R.id.left_rocker);
        rightRocker = view.findViewById(R.id.right_rocker);
        gameItem = view.findViewById(R.id.rl_game_parent);
        rlDir = view.findViewById(R.id.rl_dir);
        // Both rockers get the same gamepad and device id; only the boolean flag tells them apart.
        leftRocker.setGamepadDevice(MaxviewerCommunicator.communicator.gamepad, GAME_PAD_DEVICE_ID, true);
        rightRocker.setGamepadDevice(MaxviewerCommunicator.communicator.gamepad, GAME_PAD_DEVICE_ID, false);
        //调用事件拦截
        gameItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All touch handling for the whole pad comes through here, whatever the child
                // views show.
                viewTouch(event);
                // Returning true consumes the down, so later move and up events of the gesture
                // also come to this listener.
                return true;
            }
        });
        ivEdit = view.findViewById(R.id.iv_edit_handler);

        ivFinish = view.findViewById(R.id.iv_finish_handler);

        ivFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibrates first, then asks the host to close the pad.
                StringUtils.gamepadVibrate(getActivity(), 20L, 20, 100);
                handlerInterface.closeHandler();
            }
        });

        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.gamepadVibrate(getActivity(), 20L, 20, 100);
                handlerInterface.editHandler(2);
            }
        });

        // Loads the user's saved key positions stored under the key "deskCommon".
        viewList = DBSQLManager.getDBManager(getActivity()).queryGameView("deskCommon");

        // With no saved rows, the positions from the layout XML stay in place.
        if (viewList.size() > 0) {
            //说明有 自定义虚拟按键的数据 重新布局
            layoutView();
        }

    }

    /**
     * 重新布局
     */
    private void layoutView() {
        // Each record moves the control whose label matches. Labels not listed are ignored, and if
        // two records share a label the later one wins.
        for (int i = 0; i < viewList.size(); i++) {
            GameKeyInfoData gameKeyInfoData = viewList.get(i);
            if ("lt".equals(gameKeyInfoData.label)) {
                reDrawView(keyLt, gameKeyInfoData);
            } else if ("lb".equals(gameKeyInfoData.label)) {
                reDrawView(keyLb, gameKeyInfoData);
            } else if ("rt".equals(gameKeyInfoData.label)) {
                reDrawView(keyRt, gameKeyInfoData);
            } else if ("rb".equals(gameKeyInfoData.label)) {
                reDrawView(keyRb, gameKeyInfoData);
            } else if ("btnA".equals(gameKeyInfoData.label)) {
                reDrawView(ivKeyA, gameKeyInfoData);
            } else if ("btnB".equals(gameKeyInfoData.label)) {
                reDrawView(ivKeyB, gameKeyInfoData);
            } else if ("btnX".equals(gameKeyInfoData.label)) {
                reDrawView(ivKeyX, gameKeyInfoData);
            } else if ("btnY".equals(gameKeyInfoData.label)) {
                reDrawView(ivKeyY, gameKeyInfoData);
            } else if ("btnBack".equals(gameKeyInfoData.label)) {
                reDrawView(keyBack, gameKeyInfoData);
            } else if ("btnStart".equals(gameKeyInfoData.label)) {
                reDrawView(keyStart, gameKeyInfoData);
            } else if ("direction".equals(gameKeyInfoData.label)) {
                // The d-pad moves as one group through its container rlDir; the rockers are not in
                // this list because they are placed at each touch.
                reDrawView(rlDir, gameKeyInfoData);
            }

        }
    }

    /**
     * Appends one entry per control, each with no pointer (-1) and not pressed. The first two
     * entries must stay the left and right rockers, since other methods read indexes 0 and 1.
     */
    public void initKeyList() {
        if (keyList == null) {
            keyList = new ArrayList<>();
        }
        keyList.add(new GameKeyStateBean(R.id.left_rocker, -1, false));
        keyList.add(new GameKeyStateBean(R.id.right_rocker, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_lt, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_lb, -1, false));
        keyList.add(new GameKeyStateBean(R.id.key_top, -1, false));
        keyList.add(new GameKeyStateBean(R.id.key_bottom, -1, false));
        keyList.add(new GameKeyStateBean(R.id.key_left, -1, false));
        keyList.add(new GameKeyStateBean(R.id.key_right, -1, false));
        keyList.add(new GameKeyStateBean(R.id.key_back, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_rt, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_rb, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_a, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_y, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_x, -1, false));
        keyList.add(new GameKeyStateBean(R.id.iv_key_b, -1, false));
        keyList.add(new GameKeyStateBean(R.id.key_start, -1, false));
    }

    /**
     * 游戏手柄的处理
     */
    public void viewTouch(MotionEvent event) {
        // Masking drops the pointer-index bits that POINTER_DOWN and POINTER_UP carry in the
        // action, so one switch serves both first and later fingers.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN :
            case MotionEvent.ACTION_POINTER_DOWN:
                // For a down, the action index names the finger that just landed; its id, not its
                // index, is stored because indexes shift as fingers lift.
                int actionIndex = event.getActionIndex();
                int pointerId = event.getPointerId(actionIndex);
                float x = event.getX(actionIndex);
                float y = event.getY(actionIndex);
                downByPosition(pointerId, x, y);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // upFinger reads the action index itself to find which finger lifted.
                upFinger(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.e(TAG, "ACTION_CANCEL ---  "+event.getActionIndex());
                // A cancelled gesture has no matching ups, so everything is released at once.
                releaseKeys();
                break;

            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries the positions of all fingers down at that moment.
                rockerMove(event);
                break;
        }
    }

    /**
     * Copies press and pointer id into every entry with the given keyId; an unknown id changes
     * nothing.
     */
    private void updateKeyState(GameKeyStateBean gameKeyState) {
        for (int i = 0; i < keyList.size(); i++) {
            if (gameKeyState.keyId == keyList.get(i).keyId) {
                keyList.get(i).press = gameKeyState.press;
                keyList.get(i).pointId = gameKeyState.pointId;
            }
        }
    }

    /**
     * 按键手柄按钮双击状态
     * @param keyId
     * @param isDouble
     */
    private void thumbState(int keyId, boolean isDouble) {
        // Unlike updateKeyState, only the first entry with this id is changed, after which it
        // returns.
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).keyId == keyId) {
                keyList.get(i).setDoubleClick(isDouble);
                return;
            }
        }
    }

    //移动事件处理
    private void rockerMove(MotionEvent event) {
        // Skips the loop while both rockers are hidden, which is the state after every rocker
        // touch has lifted.
        if (leftRocker.getVisibility() == View.VISIBLE || rightRocker.getVisibility() == View.VISIBLE) {
            //说明当前有手指在屏幕上
            for (int i = 0; i < event.getPointerCount(); i++) {
                // A pointer moves a rocker only when that rocker's entry is pressed and bound to
                // this pointer id, so keys held by other fingers have no effect on the rockers.
                if (keyList.get(0).press && keyList.get(0).pointId == event.getPointerId(i)) {
                    //说明是左摇杆
                    float x = event.getX(i) - leftRockerX;
                    // Positions passed to update are relative to the rocker's top-left corner. For
                    // example, a rocker 200 px wide shown at touch (300, 400) has its corner at
                    // (200, 300), and a move to (350, 400) gives update(150, 100).
                    float y = event.getY(i) - leftRockerY;
                    leftRocker.update(x, y);
                }

                if (keyList.get(1).press && keyList.get(1).pointId == event.getPointerId(i)) {
                    //说明右摇杆
                    float rightX = event.getX(i) - rightRockerX;
                    float rightY = event.getY(i) - rightRockerY;
                    rightRocker.update(rightX, rightY);
                }
            }
        }


    }

    /**
     * Centers the left rocker on the touch point, shows it, and stores its corner for rockerMove.
     */
    public void showRocker(GameRockerView view, float x, float y) {
        // getWidth() / 2 is integer division: a 201 px view placed at x = 500 gets left = 500 -
        // 100 = 400.
        float left = x - view.getWidth() / 2;
        float top = y - view.getHeight() / 2;
        view.setX(left);
        view.setY(top);
        view.setVisibility(View.VISIBLE);
        // These fields hold the corner, not the touch point, which is why rockerMove's offsets run
        // from the view's corner.
        leftRockerX = left;
        leftRockerY = top;
        // down() runs only after the view has been moved and made visible.
        view.down();
    }

    /**
     * Same as showRocker but for the right rocker and its own origin fields.
     */
    public void showRockerRight(GameRockerView view, float x, float y) {
        float left = x - view.getWidth() / 2;
        float top = y - view.getHeight() / 2;
        view.setX(left);
        view.setY(top);
        view.setVisibility(View.VISIBLE);
        rightRockerX = left;
        rightRockerY = top;
        view.down();
    }

    /**
     * 根据DB中的存储信息进行重新布局
     */
    public static void reDrawView(View view, GameKeyInfoData infoData) {
        // Size comes from the absolute edges: leftPos 100 and rightPos 260 give a width of 160,
        // and a negative edge such as -100 counts as 100.
        int width = Math.abs(infoData.rightPos) - Math.abs(infoData.leftPos);
        int height = Math.abs(infoData.bottomPos) - Math.abs(infoData.topPos);
        // A new params object has no alignment rules, so the view is placed only by the two
        // margins below.
        RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(width, height);
        params.topMargin = infoData.getY;
        params.leftMargin = infoData.getX;
        view.setLayoutParams(params);
        // A stored visible value of 1 hides the view, while 0 or any other value shows it;
        // INVISIBLE keeps the layout space.
        if (infoData.visible == 1) {
            //隐藏的
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // Only scaleX is tested for emptiness, yet scaleY is parsed as well; Float.parseFloat
        // throws NumberFormatException on text it cannot read.
        if (!StringUtils.isEmpty(infoData.scaleX)) {
            view.setScaleX(Float.parseFloat(infoData.scaleX));
            view.setScaleY(Float.parseFloat(infoData.scaleY));
        }
    }

    /**
     * 根据id，发送相对应的键码
     */
    private void downByViewId(View view, float downX, float downY, int pointerId) {
        // Each key branch follows the same steps: send ACTION_DOWN for its key code, bind the key
        // to this pointer in keyList, then swap in the pressed image. upFinger undoes the same
        // three steps.
        int id = view.getId();
        // The code sent for this key is -1; upFinger and releaseKeys send the same value to
        // release it.
        if (id == R.id.iv_key_lt) {
            //按下左扳机键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    -1, KeyEvent.ACTION_DOWN);
            // The pointer id stored here is what upFinger later looks up to decide which key to
            // release.
            updateKeyState(new GameKeyStateBean(R.id.iv_key_lt, pointerId, true));
            keyLt.setBackgroundResource(R.drawable.desk_lt_p);
        } else if (id == R.id.iv_key_lb) {
            //左lb一
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_lb, pointerId, true));
            keyLb.setBackgroundResource(R.drawable.desk_lb_p);
        } else if (id == R.id.key_top) {
            //上
            viewId = R.id.key_top;
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.key_top, pointerId, true));
            ivKeyTop.setBackgroundResource(R.drawable.desk_top_p);
        } else if (id == R.id.key_bottom) {
            //下
            viewId = R.id.key_bottom;
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.key_bottom, pointerId, true));
            ivKeyDown.setBackgroundResource(R.drawable.desk_down_p);
        } else if (id == R.id.key_left){
            //左
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.key_left, pointerId, true));
            ivKeyLeft.setBackgroundResource(R.drawable.desk_left_p);
        } else if (id == R.id.key_right) {
            //右
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.key_right, pointerId, true));
            ivKeyRight.setBackgroundResource(R.drawable.desk_right_p);
        } else if (id == R.id.key_back) {
            //按下返回键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.key_back, pointerId, true));
            keyBack.setBackgroundResource(R.drawable.desk_back_p);
        } else if (id == R.id.iv_key_a) {
            //a按键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_a, pointerId, true));
            ivKeyA.setBackgroundResource(R.drawable.desk_a_p);
            // Only the A, B, X and Y keys vibrate when pressed.
            StringUtils.gamepadVibrate(getActivity(), 40L, 40, 100);
        } else if (id == R.id.iv_key_b) {
            //b按键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_b, pointerId, true));
            ivKeyB.setBackgroundResource(R.drawable.desk_b_p);
            StringUtils.gamepadVibrate(getActivity(), 40L, 40, 100);
        } else if (id == R.id.iv_key_x) {
            //x
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_X, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_x, pointerId, true));
            ivKeyX.setBackgroundResource(R.drawable.desk_x_p);
            StringUtils.gamepadVibrate(getActivity(), 40L, 40, 100);
        }
        else if (id == R.id.iv_key_y) {
            //y
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_y, pointerId, true));
            ivKeyY.setBackgroundResource(R.drawable.desk_y_p);
            StringUtils.gamepadVibrate(getActivity(), 40L, 40, 100);

        }
        else if (id == R.id.iv_key_rb) {
            //右rb的
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_rb, pointerId, true));
            keyRb.setBackgroundResource(R.drawable.desk_rb_p);
        } else if (id == R.id.iv_key_rt) {
            //右rt键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    -2, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_rt, pointerId, true));
            keyRt.setBackgroundResource(R.drawable.desk_rt_p);
        } else if (id == R.id.key_start) {
            //start键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN);
            updateKeyState(new GameKeyStateBean(R.id.key_start, pointerId, true));
            keyStart.setBackgroundResource(R.drawable.desk_start_p);
        } else if (id == R.id.rl_game_parent) {
            // 点击界面空白处
            if (downX > (gameItem.getRight()) / 2) {
                // Splits at half of gameItem's right edge. A second down on a side within 110 ms
                // of that rocker's last release sends a thumb press and marks the entry as
                // double-clicked.
                if ((System.currentTimeMillis() - rightRockerUpTime) < 110L) {
                    MaxviewerCommunicator.communicator.gamepad.onRightThumbPress(GAME_PAD_DEVICE_ID);
                    thumbState(R.id.right_rocker, true);
                    rightRocker.lightFlag = true;
                    Log.e(TAG, "downByViewId: 右双击");
                }
                // The rocker is bound and moved under this finger whether or not the double tap
                // fired.
                updateKeyState(new GameKeyStateBean(R.id.right_rocker, pointerId, true));
                showRockerRight(rightRocker, downX, downY);
            } else {
                if ((System.currentTimeMillis() - leftRockerUpTime) < 110L) {
                    MaxviewerCommunicator.communicator.gamepad.onLeftThumbPress(GAME_PAD_DEVICE_ID);
                    thumbState(R.id.left_rocker, true);
                    leftRocker.lightFlag = true;
                    Log.e(TAG, "downByViewId: 左边双击");
                }
                updateKeyState(new GameKeyStateBean(R.id.left_rocker, pointerId, true));
                showRocker(leftRocker, downX, downY);
            }


        }
    }

    /**
     * 当手指抬起的时候
     */
    private void upFinger(MotionEvent  event) {
        // The finger that lifted is the one at the action index; its id is matched against the ids
        // stored on down.
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        // If no pressed entry holds this pointer, keyId stays 0 and no branch matches, because
        // generated resource ids are nonzero.
        int keyId = 0;
        // The search stops at the first pressed entry owned by this pointer, and each down binds a
        // pointer to only one control.
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).press && keyList.get(i).pointId == pointerId) {
                keyId = keyList.get(i).keyId;
                break;
            }
        }
        // The branches below mirror downByViewId: send ACTION_UP, clear the entry, and restore the
        // normal image.
        if (keyId == R.id.iv_key_lt) {
            //左扳机
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    -1, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_lt, pointerId, false));
            keyLt.setBackgroundResource(R.drawable.desk_lt);
        } else if (keyId == R.id.iv_key_lb) {
            //左lb一
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_lb, pointerId, false));
            keyLb.setBackgroundResource(R.drawable.desk_lb);
        } else if (keyId == R.id.key_top) {
            //上
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.key_top, pointerId, false));
            ivKeyTop.setBackgroundResource(R.drawable.desk_top);
        } else if (keyId == R.id.key_bottom) {
            //下
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.key_bottom, pointerId, false));
            ivKeyDown.setBackgroundResource(R.drawable.desk_down);
        } else if (keyId == R.id.key_left){
            //左
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.key_left, pointerId, false));
            ivKeyLeft.setBackgroundResource(R.drawable.desk_left);
        } else if (keyId == R.id.key_right) {
            //右
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.key_right, event.getActionIndex(), false));
            ivKeyRight.setBackgroundResource(R.drawable.desk_right);
        } else if (keyId == R.id.key_back) {
            //按下返回键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.key_back, pointerId, false));
            keyBack.setBackgroundResource(R.drawable.desk_back);
        } else if (keyId == R.id.left_rocker) {
            //左摇杆
            leftRockerUpTime = System.currentTimeMillis();
            // The release time is recorded just above, so a new touch on this side soon after
            // counts as a double tap in downByPosition. The pointer id is reset to -1 here.
            updateKeyState(new GameKeyStateBean(R.id.left_rocker, -1, false));
            // Centers the stick before the view hides, so the receiver does not keep the last
            // offset.
            MaxviewerCommunicator.communicator.gamepad.onLeftThumb(GAME_PAD_DEVICE_ID, 0f, 0f);
            leftRocker.setVisibility(View.INVISIBLE);
            // Read after updateKeyState, which leaves the double-click flag untouched, so a thumb
            // press sent on down is always paired with this thumb-up.
            if (keyList.get(0).isDoubleClick()) {
                thumbState(R.id.left_rocker, false);
                MaxviewerCommunicator.communicator.gamepad.onLeftThumbUp(GAME_PAD_DEVICE_ID);
                leftRocker.lightFlag = false;
            }
        } else if (keyId == R.id.iv_key_a) {
            //a按键处理
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_a, pointerId, false));
            ivKeyA.setBackgroundResource(R.drawable.desk_a);
        } else  if (keyId == R.id.iv_key_b) {
            //b按键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_b, pointerId, false));
            ivKeyB.setBackgroundResource(R.drawable.desk_b);

        } else if (keyId == R.id.iv_key_x){
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_X, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_x, pointerId, false));
            ivKeyX.setBackgroundResource(R.drawable.desk_x);
        } else if (keyId == R.id.iv_key_y) {
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_y, pointerId, false));
            ivKeyY.setBackgroundResource(R.drawable.desk_y);
        } else if (keyId == R.id.iv_key_rb){
            //右rb的
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_rb, pointerId, false));
            keyRb.setBackgroundResource(R.drawable.desk_rb);
        } else if (keyId == R.id.iv_key_rt) {
            //右rt键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    -2, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.iv_key_rt, pointerId, false));
            keyRt.setBackgroundResource(R.drawable.desk_rt);
        } else if (keyId == R.id.key_start) {
            //start键
            MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                    KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_UP);
            updateKeyState(new GameKeyStateBean(R.id.key_start, pointerId, false));
            keyStart.setBackgroundResource(R.drawable.desk_start);
        } else if (keyId == R.id.right_rocker) {
            // Same steps as the left rocker, except the release time is stored after the thumb is
            // centered.
            updateKeyState(new GameKeyStateBean(R.id.right_rocker, -1, false));
            MaxviewerCommunicator.communicator.gamepad.onRightThumb(GAME_PAD_DEVICE_ID, 0f, 0f);
            // downByPosition and downByViewId compare against this time for the right-side double
            // tap.
            rightRockerUpTime = System.currentTimeMillis();
            rightRocker.setVisibility(View.INVISIBLE);
            if (keyList.get(1).isDoubleClick()) {
                MaxviewerCommunicator.communicator.gamepad.onRightThumbUp(GAME_PAD_DEVICE_ID);
                thumbState(R.id.right_rocker, false);
                rightRocker.lightFlag = false;
            }
        }

    }

    /**
     * This runs on ACTION_CANCEL and sends a release for every key and both thumbs at 0,0, whether
     * or not each was pressed. The receiver therefore gets releases it may never have had presses
     * for. A thumb held by a double tap gets its thumb-up, and its flags are cleared.
     */
    private void releaseKeys() {
        // Clears press but leaves the pointer ids. upFinger and rockerMove test press before
        // pointer id, so leftover ids never match.
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).press) {
                keyList.get(i).press = false;
            }
        }

        // Each control has its image restored next to its matching ACTION_UP, using the same codes
        // as upFinger.
        keyLt.setBackgroundResource(R.drawable.desk_lt);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                -1, KeyEvent.ACTION_UP);
        keyLb.setBackgroundResource(R.drawable.desk_lb);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP);
        keyRb.setBackgroundResource(R.drawable.desk_rb);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.ACTION_UP);
        keyRt.setBackgroundResource(R.drawable.desk_rt);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                -2, KeyEvent.ACTION_UP);

        ivKeyTop.setBackgroundResource(R.drawable.desk_top);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
        ivKeyDown.setBackgroundResource(R.drawable.desk_down);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
        ivKeyLeft.setBackgroundResource(R.drawable.desk_left);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
        ivKeyRight.setBackgroundResource(R.drawable.desk_right);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);

        ivKeyA.setBackgroundResource(R.drawable.desk_a);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP);
        ivKeyB.setBackgroundResource(R.drawable.desk_b);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_UP);
        ivKeyX.setBackgroundResource(R.drawable.desk_x);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.ACTION_UP);
        ivKeyY.setBackgroundResource(R.drawable.desk_y);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.ACTION_UP);
        keyStart.setBackgroundResource(R.drawable.desk_start);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_UP);
        keyBack.setBackgroundResource(R.drawable.desk_back);
        MaxviewerCommunicator.communicator.gamepad.onKeyEvent(GAME_PAD_DEVICE_ID,
                KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);

        // Both rockers are hidden, so rockerMove stops until a new down shows one.
        rightRocker.setVisibility(View.INVISIBLE);
        leftRocker.setVisibility(View.INVISIBLE);
        MaxviewerCommunicator.communicator.gamepad.onRightThumb(GAME_PAD_DEVICE_ID, 0f, 0f);
        MaxviewerCommunicator.communicator.gamepad.onLeftThumb(GAME_PAD_DEVICE_ID, 0f, 0f);
        // Read directly at indexes 0 and 1, which relies on the left rocker and then the right
        // rocker being first in keyList.
        if (keyList.get(0).isDoubleClick()) {
            thumbState(R.id.left_rocker, false);
            MaxviewerCommunicator.communicator.gamepad.onLeftThumbUp(GAME_PAD_DEVICE_ID);
            leftRocker.lightFlag = false;
        }
        if (keyList.get(1).isDoubleClick()) {
            MaxviewerCommunicator.communicator.gamepad.onRightThumbUp(GAME_PAD_DEVICE_ID);
            thumbState(R.id.right_rocker, false);
            rightRocker.lightFlag = false;
        }

    }

    /**
     * 按照位置的区域，判断属于哪个view
     *          x 和 y是在屏幕上点击的位置区域
     */
    private void downByPosition(int pointId, float x, float y) {
        // Controls are tested in this fixed order and the first hit wins, so where two key images
        // overlap the earlier one in the chain takes the touch.
        if (isTouchInView(keyLt, x, y)) {
            downByViewId(keyLt, x, y, pointId);
        } else if (isTouchInView(keyLb, x, y)) {
            downByViewId(keyLb, x, y, pointId);
        } else if (isTouchInView(ivKeyTop, x, y)) {
            downByViewId(ivKeyTop, x, y, pointId);
        } else if (isTouchInView(ivKeyDown, x, y)) {
            downByViewId(ivKeyDown, x, y, pointId);
        } else if (isTouchInView(ivKeyLeft, x, y)) {
            downByViewId(ivKeyLeft, x, y, pointId);
        } else if (isTouchInView(ivKeyRight, x, y)) {
            downByViewId(ivKeyRight, x, y, pointId);
        } else if (isTouchInView(keyBack, x, y)) {
            downByViewId(keyBack, x, y, pointId);
        } else if (isTouchInView(keyStart, x, y)) {
            downByViewId(keyStart, x, y, pointId);
        } else if (isTouchInView(keyRt, x, y)) {
            downByViewId(keyRt, x, y, pointId);
        } else if (isTouchInView(keyRb, x, y)) {
            downByViewId(keyRb, x, y, pointId);
        } else if (isTouchInView(ivKeyA, x, y)) {
            downByViewId(ivKeyA, x, y, pointId);
        } else if (isTouchInView(ivKeyB, x, y)) {
            downByViewId(ivKeyB, x, y, pointId);
        } else if (isTouchInView(ivKeyX, x, y)) {
            downByViewId(ivKeyX, x, y, pointId);
        } else if (isTouchInView(ivKeyY, x, y)) {
            downByViewId(ivKeyY, x, y, pointId);
        } else if (x > (gameItem.getRight()) / 2) {
            // A touch on no key falls to a rocker by side: with gameItem's right edge at 1920 the
            // split is 960, so x = 1000 goes right. A rocker already showing is not rebound or
            // moved.
            if (rightRocker.getVisibility() != View.VISIBLE) {
                updateKeyState(new GameKeyStateBean(R.id.right_rocker, pointId, true));
                showRockerRight(rightRocker, x , y);
            }
            //右摇杆双击处理
            if ((System.currentTimeMillis() - rightRockerUpTime) < 210L) {
                // Runs when the down comes within 210 ms of this rocker's last release, such as a
                // release at 1000 ms and a touch at 1150 ms (150 ms). Before the first release,
                // the time is 0, so the gap is huge and nothing fires.
                Log.i(TAG, " 右摇杆双击  ");
                MaxviewerCommunicator.communicator.gamepad.onRightThumbPress(GAME_PAD_DEVICE_ID);
                thumbState(R.id.right_rocker, true);
                rightRocker.lightFlag = true;
            }
        } else {
            // Same rule on the left half, using leftRockerUpTime.
            if (leftRocker.getVisibility() != View.VISIBLE) {
                updateKeyState(new GameKeyStateBean(R.id.left_rocker, pointId, true));
                showRocker(leftRocker, x, y);
            }
            // This test runs even when the left rocker was already showing, and a double tap here
            // does not move the rocker.
            if ((System.currentTimeMillis() - leftRockerUpTime) < 210L) {
                MaxviewerCommunicator.communicator.gamepad.onLeftThumbPress(GAME_PAD_DEVICE_ID);
                thumbState(R.id.left_rocker, true);
                leftRocker.lightFlag = true;
            }
        }
    }

    //判断是否在view范围内
    public boolean isTouchInView(View view, float px, float py) {
        // A key hidden in the editor, alone or with the Dir pad, takes no touches.
        if (!view.isShown()) {
            return false;
        }
        // The touch coordinates come from gameItem's listener and are relative to that view, while
        // getGlobalVisibleRect gives screen coordinates. Pads compare them directly; other devices
        // shift the rectangle first.
        if (Utils.isPad(getActivity())) {
            Rect rct = new Rect();
            view.getGlobalVisibleRect(rct);
            // Rect.contains is half-open: a point on the left or top edge counts, one on the right
            // or bottom edge does not.
            return rct.contains((int)px, (int)py);
        } else {
            Rect rct = new Rect();
            view.getGlobalVisibleRect(rct);
            //左右边缘减去左侧偏移量
            rct.right -= RemoteCanvasActivity.leftPx;
            // Both horizontal edges move left by the canvas offset: with leftPx 80, a key spanning
            // 300 to 400 on screen is hit by touches from 220 up to 320.
            rct.left -= RemoteCanvasActivity.leftPx;
            return rct.contains((int)px, (int)py);
        }
    }

    //获取view的scaleX的综合值
    public float getTotalScaleX(View view) {
        // Multiplies this view's scale by each ancestor's scale in turn: 0.8 on the view inside a
        // parent at 1.5 gives 1.2.
        float scaleX = view.getScaleX();
        View parent = getParent(view);
        // The loop ends when getParent returns null at the top of the tree.
        while (parent != null) {
            scaleX *= parent.getScaleX();
            parent = getParent(parent);
        }

        return scaleX;
    }

    //获取view的scaleY的综合值
    public float getTotalScaleY(View view) {
        // The same walk as getTotalScaleX, but along the vertical axis.
        float scaleY = view.getScaleY();
        View parent = getParent(view);
        while (parent != null) {
            scaleY *= parent.getScaleY();
            parent = getParent(parent);
        }

        return scaleY;
    }


}
