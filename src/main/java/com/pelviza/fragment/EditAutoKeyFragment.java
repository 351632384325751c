/*
 * Lets the user place, bind and save on-screen key views for one of three stored configurations,
 * drawn over a parent layout. initView reads the active configuration from preferences, loads its
 * rows from the database, and reView turns each row into an AutoKeyView whose tag is the row
 * object itself. That tag is the state every later step shares: tapping a view records its tag in
 * clickViewTag, the keyboard, mouse and speed pickers write codes, labels and speeds into it, and
 * saveViewData reads it back with the view's current bounds. Drag callbacks from the views decide
 * deletion, and closing, saving or switching configuration goes through confirmation dialogs that
 * run the Runnables below.
 */
package com.pelviza.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelviza.Interface.DeskHandlerInterface;
import com.pelviza.Interface.OnPositionChangeListener;
import com.pelviza.Interface.SetAutoKeyInterface;
import com.pelviza.db.AutoKeyboardData;
import com.pelviza.db.DBSQLManager;
import com.pelviza.keyboard.MaxviewerSoftKeyBoard;
import com.pelviza.utils.DialogUtils;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;
import com.pelviza.view.AutoKeyView;

import java.util.ArrayList;
import java.util.Random;

public class EditAutoKeyFragment extends Fragment implements OnPositionChangeListener {
    /**
     * One shared instance, handed out by newInstance.
     */
    private static EditAutoKeyFragment fragment;
    /**
     * Width used for the half-screen tests in moveDirUp and for the snap targets in moveToLeft and
     * moveToRight.
     */
    private static int keyboardW;
    private static int keyboardH;
    private TextView closeFragment, addKey, saveKey;
    private TextView style1,style2,style3;
    private LinearLayout layoutMouse;
    private TextView mouseL,mouseR,mouseC,mouseT,mouseB;
    private TextView cursor,touch,sensor;

    private TextView closeMouseSpeed;
    private TextView tvMouseSpeedL,tvMouseSpeedR,tvMouseSpeed;
    private LinearLayout mouseSpeedItem,sensorSpeedItem;
    private TextView closeSensorSpeed,tvSensorSpX,tvSensorSpY;
    private SeekBar mouseSpeedSb,sensorSpeedXSb,sensorSpeedYSb;

    private LinearLayout itemSelectKey;
    private TextView tvCloseSelect,tvStateKey,tvDir,tvMouse;
    private TextView tvKey;

    private ImageView ivDelete;
    private ImageView ivDeleteRed;
    private RelativeLayout parentLayout;
    private MaxviewerSoftKeyBoard keyBoard;

    private String TAG = "EditAutoKeyFragment";
    private ArrayList<AutoKeyboardData> dbViewData;
    private Typeface typeface;
    private static DeskHandlerInterface fragmentInterface;
    /**
     * Tag of the last tapped key view. The mouse, cursor, touch and sensor buttons apply their
     * code to this view.
     */
    private String clickViewTag;
    /**
     * Configuration picked by a style button. It is set before the dialog opens and read when
     * changeConfig runs.
     */
    private String toConfig;

    /**
     * After the first call this returns the same instance, but it overwrites the static callback
     * and keyboard size on every call. The latest caller's values therefore apply to the existing
     * fragment.
     */
    public static EditAutoKeyFragment newInstance(DeskHandlerInterface fragmentInterface, int keyboardW, int keyboardH) {
        if (fragment == null) {
            fragment = new EditAutoKeyFragment();
        }
        EditAutoKeyFragment.fragmentInterface = fragmentInterface;
        EditAutoKeyFragment.keyboardW = keyboardW;
        EditAutoKeyFragment.keyboardH = keyboardH;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's own root layout attributes are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_edit_auto_key,null);
        initView(view);
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View layout) {
        closeFragment = layout.findViewById(R.id.tv_close_auto);
        addKey = layout.findViewById(R.id.tv_add_key_edit);
        saveKey = layout.findViewById(R.id.tv_save_key);
        style1 = layout.findViewById(R.id.tv_key_one);
        style2 = layout.findViewById(R.id.tv_key_two);
        style3 = layout.findViewById(R.id.tv_key_three);


        layoutMouse = layout.findViewById(R.id.ll_auto_mouse_item);
        mouseL = layout.findViewById(R.id.tv_auto_key_mouse_left);
        mouseR = layout.findViewById(R.id.tv_auto_key_mouse_r);
        mouseC = layout.findViewById(R.id.tv_auto_key_mouse_c);
        mouseT = layout.findViewById(R.id.tv_auto_key_mouse_t);
        mouseB = layout.findViewById(R.id.tv_auto_key_mouse_b);
        cursor = layout.findViewById(R.id.tv_auto_key_cursor);
        touch = layout.findViewById(R.id.tv_auto_key_touch);
        sensor = layout.findViewById(R.id.tv_auto_key_sensor);

        mouseSpeedItem = layout.findViewById(R.id.layout_mouse_speed);
        closeMouseSpeed = layout.findViewById(R.id.tv_close_mouse_speed);
        tvMouseSpeedL = layout.findViewById(R.id.tv_mouse_speed_l);
        tvMouseSpeedR = layout.findViewById(R.id.tv_mouse_speed_r);
        mouseSpeedSb = layout.findViewById(R.id.mouse_speed_seekBar);
        tvMouseSpeed = layout.findViewById(R.id.tv_mouse_speed);

        closeMouseSpeed.setOnClickListener(new clickView());

        sensorSpeedItem = layout.findViewById(R.id.layout_sensor_speed);
        closeSensorSpeed = layout.findViewById(R.id.tv_close_sensor_speed);
        sensorSpeedXSb = layout.findViewById(R.id.sensor_speed_x);
        sensorSpeedYSb = layout.findViewById(R.id.sensor_speed_y);
        tvSensorSpX = layout.findViewById(R.id.tv_sensor_speed_x);
        tvSensorSpY = layout.findViewById(R.id.tv_sensor_speed_y);

        closeSensorSpeed.setOnClickListener(new clickView());

        itemSelectKey = layout.findViewById(R.id.layout_select_key);
        tvCloseSelect = layout.findViewById(R.id.tv_close_select_key);
        tvKey = layout.findViewById(R.id.tv_create_key);
        tvStateKey = layout.findViewById(R.id.tv_state_key);
        tvDir = layout.findViewById(R.id.tv_dir_key);
        tvMouse = layout.findViewById(R.id.tv_mouse_key);

        ivDelete = layout.findViewById(R.id.iv_delete_normal);
        ivDeleteRed = layout.findViewById(R.id.iv_delete_icon);
        parentLayout=layout.findViewById(R.id.rl_auto_key);
        keyBoard= layout.findViewById(R.id.keyboard_auto_view);
        // GetKeyLabel receives the key the user picks on this keyboard and passes it to
        // setDataByTag for the view given by viewTag.
        keyBoard.start(keyboardW, keyboardH, new GetKeyLabel());
        keyBoard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return keyBoard.onTouchAutoKey(event);
            }
        });

        saveKey.setOnClickListener(new clickView());
        closeFragment.setOnClickListener(new clickView());
        addKey.setOnClickListener(new clickView());
        style1.setOnClickListener(new clickView());
        style2.setOnClickListener(new clickView());
        style3.setOnClickListener(new clickView());


        mouseL.setOnClickListener(new clickView());
        mouseR.setOnClickListener(new clickView());
        mouseC.setOnClickListener(new clickView());
        mouseT.setOnClickListener(new clickView());
        mouseB.setOnClickListener(new clickView());
        cursor.setOnClickListener(new clickView());
        touch.setOnClickListener(new clickView());
        sensor.setOnClickListener(new clickView());

        tvCloseSelect.setOnClickListener(new clickView());

        // A tap on empty space in the parent closes the soft keyboard and the mouse picker if they
        // are open.
        parentLayout.setOnClickListener(new clickView());

        // The add buttons use touch listeners rather than click listeners, so a new view is
        // created on ACTION_DOWN.
        tvKey.setOnTouchListener(new onTouchView());
        tvStateKey.setOnTouchListener(new onTouchView());
        tvMouse.setOnTouchListener(new onTouchView());
        tvDir.setOnTouchListener(new onTouchView());

        mouseSpeedSb.setOnSeekBarChangeListener(new seekbarListener());
        sensorSpeedXSb.setOnSeekBarChangeListener(new seekbarListener());
        sensorSpeedYSb.setOnSeekBarChangeListener(new seekbarListener());

        //扩展图标库
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "iconfont.ttf");
        closeFragment.setTypeface(typeface);
        addKey.setTypeface(typeface);
        saveKey.setTypeface(typeface);

        mouseL.setTypeface(typeface);
        mouseR.setTypeface(typeface);
        mouseC.setTypeface(typeface);
        mouseT.setTypeface(typeface);
        mouseB.setTypeface(typeface);

        tvCloseSelect.setTypeface(typeface);
        tvKey.setTypeface(typeface);
        tvStateKey.setTypeface(typeface);
        tvDir.setTypeface(typeface);
        tvMouse.setTypeface(typeface);


        cursor.setTypeface(typeface);
        touch.setTypeface(typeface);
        sensor.setTypeface(typeface);

        tvMouseSpeedL.setTypeface(typeface);
        tvMouseSpeedR.setTypeface(typeface);
        closeMouseSpeed.setTypeface(typeface);
        closeSensorSpeed.setTypeface(typeface);
        //恢复配置样式
        String config = SharePerferenceUtils.getInstance().getAutoKeyStyle();
        if ("1".equals(config)) {
            setViewBg(style1);
        }else if ("2".equals(config)){
            setViewBg(style2);
        }else if ("3".equals(config)){
            setViewBg(style3);
        }
        //获取控件数据
        dbViewData= DBSQLManager.getDBManager(getActivity()).queryAutoKeyByConfig(config);
        Log.e(TAG, "initView: "+dbViewData.size()+" 条数据,配置"+config );
        reView();
    }
    /**
     * Each row's stored tag and code are passed back in, so a reloaded view keeps its identity and
     * its binding.
     */
    public void reView(){
        for (int i = 0; i <dbViewData.size() ; i++) {
            AutoKeyboardData autoKeyboardData = dbViewData.get(i);
            createAutoView(autoKeyboardData, autoKeyboardData.viewTag, autoKeyboardData.keyCode);
        }
    }
    /**
     * All three backgrounds are cleared first, so exactly one style button stays highlighted.
     */
    public void setViewBg(TextView textView){
        style1.setBackgroundResource(0);
        style2.setBackgroundResource(0);
        style3.setBackgroundResource(0);
        textView.setBackgroundResource(R.drawable.shape_type_key_rangle);
    }

    /**
     *
     * @param keyBean 控件数据
     * @param tag 控件标签
     * @param keyCode key值
     */
    @SuppressLint("ClickableViewAccessibility")
    public void createAutoView(final AutoKeyboardData keyBean, String tag,int keyCode){
         AutoKeyView autoKeyView = new AutoKeyView(getActivity());
        // A stored view comes back with its tag set and keeps its saved place.
        boolean stored = keyBean.viewTag != null;
        // The configuration comes from the current preference, so a view always belongs to the
        // active style. changeConfig stores the new style before calling reView for this reason.
        keyBean.viewTag= tag;
        keyBean.config=SharePerferenceUtils.getInstance().getAutoKeyStyle();
        keyBean.keyCode=keyCode;
        // A view with no stored label shows the keyboard icon string until a key is bound.
        String label = "";
        //设置初始label
        if (!StringUtils.isEmpty(keyBean.keyLabel)){
            label=keyBean.keyLabel;
        }else {
            label= (String) getActivity().getText(R.string.svg_wm_keyboard);
        }
        // The same data object becomes the view's tag, so any later edit made through getTag
        // changes the row that saveViewData writes.
        autoKeyView.setTag(keyBean);
        autoKeyView.setTextSize( 20 );
        autoKeyView.setLines(1);
        autoKeyView.setTextColor(getActivity().getResources().getColor(R.color.white_tex));
        autoKeyView.setGravity(Gravity.CENTER);
        autoKeyView.setTypeface(typeface);

        // Normal and state keys are 130 px squares. The Dir and mouse branches below enlarge
        // theirs to 360.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(130, 130);
        // A random 0–9 px offset is added to each margin of a new view so that views created at the
        // same spot do not fully overlap.
        layout.topMargin = keyBean.alignTop + (stored ? 0 : new Random().nextInt(10));
        layout.leftMargin = keyBean.alignLeft + (stored ? 0 : new Random().nextInt(10));

        //监听控件位置
        autoKeyView.setOnPositionChangeListener(this);
        // A tap marks this view as the edit target and opens the editor for its type. Normal and
        // state keys get the keyboard and mouse picker, or the sensor speed panel when bound to
        // SENSOR. Dir gets only the keyboard, and mouse gets the speed panel.
        autoKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyBoard.setEditKey(keyBean.viewTag);
                clickViewTag=keyBean.viewTag;
                if ("nor".equals(keyBean.keyType)||"state".equals(keyBean.keyType)){
                    if (keyBean.keyCode==AutoKeyFragment.SENSOR){
                        sensorSpeedItem.setVisibility(View.VISIBLE);
                        // A stored speed of 0 means the speed was never set, so defaults of 20 for
                        // X and 15 for Y are shown.
                        if (keyBean.sensorSpeedX==0){
                            tvSensorSpX.setText("20");
                            sensorSpeedXSb.setProgress(20);
                        }else {
                            tvSensorSpX.setText(""+keyBean.sensorSpeedX);
                            sensorSpeedXSb.setProgress(keyBean.sensorSpeedX);
                        }

                        if (keyBean.sensorSpeedY==0){
                            tvSensorSpY.setText("15");
                            sensorSpeedYSb.setProgress(15);
                        }else {
                            tvSensorSpY.setText(""+keyBean.sensorSpeedY);
                            sensorSpeedYSb.setProgress(keyBean.sensorSpeedY);
                        }

                    }else {
                        layoutMouse.setVisibility(View.VISIBLE);
                        keyBoard.setVisibility(View.VISIBLE);
                    }
                }else if ("Dir".equals(keyBean.keyType)){
                    keyBoard.setVisibility(View.VISIBLE);
                    layoutMouse.setVisibility(View.GONE);
                }else if ("mouse".equals(keyBean.keyType)){
                    keyBoard.setVisibility(View.GONE);
                    layoutMouse.setVisibility(View.GONE);
                    mouseSpeedItem.setVisibility(View.VISIBLE);
                    // Speed is kept as progress/10, so a stored 1.5 sets progress 15. With no
                    // stored speed, progress is max/4, and the seekbar listener shows that value
                    // divided by 10 (max 100 gives 25, shown as "2.5").
                    if (keyBean.mouseSpeed==0){
                        mouseSpeedSb.setProgress((mouseSpeedSb.getMax())/4);
                    }else {
                        tvMouseSpeed.setText(""+keyBean.mouseSpeed);
                        mouseSpeedSb.setProgress((int) (keyBean.mouseSpeed*10));
                        Log.e(TAG, "鼠标速度 "+keyBean.mouseSpeed );
                    }
                }
            }
        });
        if ("nor".equals(keyBean.keyType)){
            autoKeyView.setBackground(getResources().getDrawable(R.drawable.shape_auto_key_bg));
            autoKeyView.setText(label);
        }else if ("state".equals(keyBean.keyType)){
            autoKeyView.setBackground(getResources().getDrawable(R.drawable.shape_auto_key_bg_circle));
            autoKeyView.setText(label);
        }else if ("Dir".equals(keyBean.keyType)){
            autoKeyView.setBackground(getResources().getDrawable(R.drawable.shape_auto_key_bg_circle));
            layout.width=360;
            layout.height=360;
            // A keyCode of -1 marks a newly created view. It gets the default labels w, a, d, s,
            // each with the code stored beside it, while a reloaded Dir view keeps its saved
            // directions.
            if (keyCode==-1){
                keyBean.dirT="w";
                keyBean.dirL="a";
                keyBean.dirR="d";
                keyBean.dirB="s";
                keyBean.dirTCode=17;
                keyBean.dirLCode=30;
                keyBean.dirRCode=32;
                keyBean.dirBCode=31;
            }
            autoKeyView.setTopLabel(keyBean.dirT);
            autoKeyView.setBottomLabel(keyBean.dirB);
            autoKeyView.setLeftLabel(keyBean.dirL);
            autoKeyView.setRightLabel(keyBean.dirR);
            // A fixed positive code is written so saveViewData's keyCode > 0 check keeps this view
            // when saving.
            keyBean.keyCode=985;
            autoKeyView.drawTopLabel();
            // alignLeft + 360 is the new view's right edge. It is used to push an existing mouse
            // view to the opposite half of the screen.
            moveDirUp(keyBean.keyType,keyBean.alignLeft+360);
        }else if ("mouse".equals(keyBean.keyType)){
            autoKeyView.setBackground(getResources().getDrawable(R.drawable.shape_auto_key_bg_circle));
            layout.width=360;
            layout.height=360;
            // As with Dir, the positive fixed code lets the view pass the save filter.
            keyBean.keyCode=211;
            autoKeyView.setText(getActivity().getString(R.string.mouse));
            // Here the Dir view, if there is one, is moved away from this mouse view.
            moveDirUp(keyBean.keyType,keyBean.alignLeft+360);
        }
        parentLayout.addView(autoKeyView,layout);
    }

    /**
     * 移除当前配置的所有控件
     */
    public void removeConfigView(){
        // Removing a child shifts the later ones down, so i-- makes the next pass read the child
        // that moved into this index.
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view instanceof AutoKeyView ){
                parentLayout.removeViewAt(i);
                i--;
            }
        }
    }


    /**
     * 移除控件
     * @param viewTag 标签
     */
    public void removeAutoView(String viewTag) {
        // Children without a data tag are skipped. The database row is deleted at once, unlike
        // other edits, which wait for saveViewData.
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            AutoKeyboardData keyData = (AutoKeyboardData) view.getTag();
            if (keyData != null) {
                if (viewTag.equals(keyData.viewTag)) {
                    parentLayout.removeView(view);
                    DBSQLManager.getDBManager(getActivity()).deleteAutoKeyByTag(viewTag);
                }
            }
        }
    }
    //修改控件数据
    private void setDataByTag(String viewTag, int keyCode, String keyLabel) {
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view instanceof AutoKeyView) {
                AutoKeyboardData keyData = (AutoKeyboardData) view.getTag();
                if (keyData != null) {
                    if (viewTag.equals(keyData.viewTag)) {
                            if (keyData.keyType.equals("Dir")) {
                                ((AutoKeyView)view).setDirData(funLabel(keyLabel, keyCode),keyCode);
                            }else if (keyData.keyType.equals("mouse")) {
                                keyLabel="鼠标";
                            }else {
                                AutoKeyView autoKeyView = (AutoKeyView) view;
                                autoKeyView.setText(funLabel(keyLabel, keyCode));
                                autoKeyView.setTypeface(typeface);
                            }
                            keyData.keyCode = keyCode;
                            keyData.keyLabel = keyLabel;
                            view.setTag(keyData);
                    }
                }
            }
            // Each pass of the loop hides the pickers, so applying a choice closes them.
            layoutMouse.setVisibility(View.GONE);
            keyBoard.setVisibility(View.GONE);
        }
    }
    /**
     * A non-empty label wins. Otherwise a few codes get fallback text, for example funLabel("",
     * 328) returns "↑". An unmapped code returns the label that was passed in, unchanged.
     */
    public static String funLabel(String label,int keyCode){
        if (!StringUtils.isEmpty(label)){
            return label;
        }
        if (keyCode==14){
            label="de";
        }else if (keyCode==328){//上
            label="↑";
        }else if (keyCode==336){//下
            label="↓";
        }else if (keyCode==331){//左
            label="←";
        }else if (keyCode==333){//右
            label="→";
        }else if (keyCode==347){//win
            label="wi";
        }
        return label;
    }

    /**
     * Tests against the red icon's bounds in its parent's coordinates, so callers must pass x and
     * y in that same space.
     */
    private boolean inDeleteArea(int x, int y) {
        Rect rect = new Rect();
        rect.left = ivDeleteRed.getLeft();
        rect.right =ivDeleteRed.getRight();
        rect.top = ivDeleteRed.getTop();
        rect.bottom = ivDeleteRed.getBottom();
        return rect.contains(x, y);
    }

    /**
     * Snaps the view to three quarters of keyboardW (1920 gives 960 + 480 = 1440) and keeps its
     * current top.
     */
    private void moveToRight(AutoKeyView button) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.leftMargin = keyboardW / 2  +keyboardW / 4;
        layoutParams.topMargin = button.getTop();
        button.setLayoutParams(layoutParams);
        parentLayout.invalidate();
    }

    /**
     * Snaps the view to one quarter of keyboardW (1920 gives 960 - 480 = 480) and keeps its
     * current top.
     */
    private void moveToLeft(AutoKeyView button) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.leftMargin = keyboardW / 2  - keyboardW / 4;
        layoutParams.topMargin = button.getTop();
        button.setLayoutParams(layoutParams);
        parentLayout.invalidate();
    }
    //手指移动时监听
    @Override
    public void onPositionChange(String viewTag, int left, int top, int right, int bottom) {
        // The bottom-left corner, the bottom-right corner and the centre are each checked. If any
        // one is over the delete icon, the red icon is shown.
        if (inDeleteArea(left, bottom) || inDeleteArea(right, bottom) || inDeleteArea(left +(right - left) / 2, top + (bottom - top) / 2)) {
            ivDeleteRed.setVisibility(View.VISIBLE);
            ivDelete.setVisibility(View.INVISIBLE);
        } else {
            ivDeleteRed.setVisibility(View.INVISIBLE);
            ivDelete.setVisibility(View.VISIBLE);
        }
    }
    //手指抬起监听
    @Override
    public void fingerUp(String viewTag) {
        // The red icon's visibility is the result of the last move, so a view released while it
        // shows is deleted.
        if (ivDeleteRed.getVisibility()==View.VISIBLE){
            removeAutoView(viewTag);
            ivDeleteRed.setVisibility(View.INVISIBLE);
            ivDelete.setVisibility(View.VISIBLE);
        }
        keyBoard.setVisibility(View.GONE);
        layoutMouse.setVisibility(View.GONE);
    }
    @Override
    public void moveDirUp(String viewType, int viewLeft) {
        String otherType="Dir";
        if (viewType.equals(otherType)) {
            otherType="mouse";
        }
        for (int i = 0; i <parentLayout.getChildCount() ; i++) {
            View childAt = parentLayout.getChildAt(i);
            if (childAt instanceof AutoKeyView){
               AutoKeyboardData autoKeyboardData= (AutoKeyboardData) childAt.getTag();
                if (autoKeyboardData.keyType.equals(otherType)){
                    int[] location = new int[2];
                    childAt.getLocationOnScreen(location);
                    int centerPosi = location[0]+childAt.getWidth()/2;
                    //判断左右
                    if (viewLeft>keyboardW/2&&centerPosi>keyboardW/2){
                        moveToLeft((AutoKeyView) childAt);
                    }else if (viewLeft<keyboardW/2&&centerPosi<keyboardW/2){
                        moveToRight((AutoKeyView) childAt);
                    }
                }
            }
        }
    }
    //判断摇杆或者鼠标控件,且只能存在一个
    public boolean isExisted(String keyType){
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view instanceof AutoKeyView) {
                AutoKeyboardData keyData = (AutoKeyboardData) view.getTag();
                if (keyData.keyType.equals(keyType)) {
                    return true;
                }
            }
        }
        return false;
    }
    //保存此配置所有数据
    public void saveViewData(){
        ArrayList<AutoKeyboardData> viewList=new ArrayList<AutoKeyboardData>();
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view instanceof AutoKeyView) {
                AutoKeyboardData keyData = (AutoKeyboardData) view.getTag();
                if (keyData.keyCode> 0) {
                    viewList.add(getViewInfo((AutoKeyView) view));
                }else {
                    DBSQLManager.getDBManager(getActivity()).deleteAutoKeyByTag(keyData.viewTag);
                }
            }
        }
        DBSQLManager.getDBManager(getActivity()).insertAutoKey(viewList);
    }
    //改变控件状态
    private void changeViewState(int keyCode,String keyType) {
        for (int i = 0; i <parentLayout.getChildCount() ; i++) {
            View childAt=parentLayout.getChildAt(i);
            if (childAt instanceof AutoKeyView) {
                AutoKeyboardData keyData= (AutoKeyboardData) childAt.getTag();
                if (keyData.keyCode==keyCode){
                    if (keyData.viewTag.equals(clickViewTag)){
                        keyData.keyType=keyType;
                        childAt.setTag(keyData);
                    }else {
                        keyData.keyCode=-1;
                        childAt.setTag(keyData);
                        ((AutoKeyView)childAt).setText(R.string.svg_wm_keyboard);
                    }
                }
            }
        }
    }

    //保存鼠标灵敏度
    private void saveMouseSpeed(){
        String progress = tvMouseSpeed.getText().toString();
        for (int i = 0; i <parentLayout.getChildCount() ; i++) {
            View childAt=parentLayout.getChildAt(i);
            if (childAt instanceof AutoKeyView) {
                AutoKeyboardData keyData= (AutoKeyboardData) childAt.getTag();
                if (keyData.keyType.equals("mouse")) {
                    keyData.mouseSpeed= Float.valueOf(progress);
                    childAt.setTag(keyData);
                }
            }
        }
    }
    /**
     * Both labels hold whole numbers set by the seekbar listener or the defaults. They are parsed
     * and stored on every view bound to SENSOR.
     */
    private void saveSensorSpeed(){
        for (int i = 0; i <parentLayout.getChildCount() ; i++) {
            View childAt=parentLayout.getChildAt(i);
            if (childAt instanceof AutoKeyView) {
                AutoKeyboardData keyData= (AutoKeyboardData) childAt.getTag();
                if (keyData.keyCode==AutoKeyFragment.SENSOR) {
                    String progressX = tvSensorSpX.getText().toString();
                    String progressY = tvSensorSpY.getText().toString();
                    keyData.sensorSpeedX=Integer.parseInt(progressX);
                    keyData.sensorSpeedY=Integer.parseInt(progressY);
                    childAt.setTag(keyData);
                }
            }
        }
    }
    /**
     * The view's current bounds and scale (as strings) are copied into its tag. alignTop and
     * alignLeft are set equal to top and left, so a reload uses them as margins and the view
     * reappears where it was.
     */
    public AutoKeyboardData getViewInfo(AutoKeyView autoKeyView) {
        AutoKeyboardData data = (AutoKeyboardData) autoKeyView.getTag();
        data.bottomPos=autoKeyView.getBottom();
        data.topPos=autoKeyView.getTop();
        data.rightPos=autoKeyView.getRight();
        data.leftPos=autoKeyView.getLeft();
        data.alignTop=autoKeyView.getTop();
        data.alignLeft=autoKeyView.getLeft();
        data.scaleW=autoKeyView.getScaleX()+"";
        data.scaleH=autoKeyView.getScaleY()+"";
        return data;
    }

    //直接点击，退出保存
    Runnable saveAndExit = new Runnable() {
        @Override
        public void run() {
            saveViewData();
            fragmentInterface.editAutoKey(1);
        }
    };
    //直接点击，退出不保存
    Runnable cancelEdit = new Runnable() {
        @Override
        public void run() {
            fragmentInterface.editAutoKey(1);
        }
    };
    //切换配置
    Runnable changeConfig = new Runnable() {
        @Override
        public void run() {
            if (toConfig.equals("1")){
                setViewBg(style1);
            }else if (toConfig.equals("2")){
                setViewBg(style2);
            }else if (toConfig.equals("3")){
                setViewBg(style3);
            }
            dbViewData.clear();
            dbViewData = DBSQLManager.getDBManager(getActivity()).queryAutoKeyByConfig(toConfig);
            removeConfigView(); //移除本配置所有控件
            parentLayout.invalidate();
            SharePerferenceUtils.getInstance().setAutoKeyStyle(toConfig);
            reView();//重绘
        }
    };
    /**
     * Handles taps on the fixed controls, telling them apart by view id.
     */
    class clickView implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.tv_close_auto) {
                 DialogUtils.saveAndExitDialog(getActivity(),getString(R.string.cancel_edit),cancelEdit);
            }else if (viewId == R.id.tv_add_key_edit) {
                 itemSelectKey.setVisibility(View.VISIBLE);
            }else if (viewId == R.id.tv_save_key) {
                DialogUtils.saveAndExitDialog(getActivity(),getString(R.string.save_config),saveAndExit);
            }else if (viewId == R.id.rl_auto_key) {
                if (keyBoard.getVisibility()==View.VISIBLE){
                    keyBoard.setVisibility(View.GONE);
                    layoutMouse.setVisibility(View.GONE);
                }
            }else if (viewId == R.id.tv_key_one) {
                // toConfig must be set before the dialog, because changeConfig reads it only when
                // the user confirms.
                toConfig="1";
                DialogUtils.saveAndExitDialog(getActivity(),getString(R.string.change_config)+" 1 ？" + getString(R.string.no_save),changeConfig);
            }else if (viewId == R.id.tv_key_two) {
                toConfig="2";
                DialogUtils.saveAndExitDialog(getActivity(),getString(R.string.change_config)+" 2 ？" + getString(R.string.no_save),changeConfig);
            }else if (viewId == R.id.tv_key_three) {
                toConfig="3";
                DialogUtils.saveAndExitDialog(getActivity(),getString(R.string.change_config)+" 3 ？" + getString(R.string.no_save),changeConfig);
            }else if (viewId == R.id.tv_auto_key_mouse_left) {
                setDataByTag(clickViewTag,AutoKeyFragment.MOUSE_LEFT,getActivity().getString(R.string.svg_wm_keyboard_mouse_l));
            }else if (viewId == R.id.tv_auto_key_mouse_r) {
                setDataByTag(clickViewTag,AutoKeyFragment.MOUSE_RIGHT,getActivity().getString(R.string.svg_wm_keyboard_mouse_r));
            }else if (viewId == R.id.tv_auto_key_mouse_c) {
                setDataByTag(clickViewTag,AutoKeyFragment.MOUSE_MIDDLE,getActivity().getString(R.string.svg_wm_keyboard_mouse_c));
            }else if (viewId == R.id.tv_auto_key_mouse_t) {
                setDataByTag(clickViewTag,AutoKeyFragment.WHEEL_UP,getActivity().getString(R.string.svg_wm_keyboard_mouse_t));
            }else if (viewId == R.id.tv_auto_key_mouse_b) {
                setDataByTag(clickViewTag,AutoKeyFragment.WHEEL_DOWN,getActivity().getString(R.string.svg_wm_keyboard_mouse_b));
            }else if (viewId == R.id.tv_auto_key_cursor) {
                // Binding is done first, then changeViewState marks the tapped view as a state key
                // and clears the code from any other view.
                setDataByTag(clickViewTag,AutoKeyFragment.CURSOR,getActivity().getString(R.string.svg_wm_keyboard_cursor));
                changeViewState(AutoKeyFragment.CURSOR,"state");
            }else if (viewId == R.id.tv_auto_key_touch) {
                setDataByTag(clickViewTag,AutoKeyFragment.TOUCH,getActivity().getString(R.string.svg_wm_touch));
                changeViewState(AutoKeyFragment.TOUCH,"state");
            }else if (viewId == R.id.tv_auto_key_sensor) {
                setDataByTag(clickViewTag,AutoKeyFragment.SENSOR,getActivity().getString(R.string.svg_wm_keyboard_sensor));
                changeViewState(AutoKeyFragment.SENSOR,"state");
            }else if (viewId == R.id.tv_close_select_key) {
                itemSelectKey.setVisibility(View.GONE);
            }else if (viewId == R.id.tv_close_mouse_speed) {
                // The speed is stored before the panel hides, because the panel's text is the only
                // source saveMouseSpeed reads.
                saveMouseSpeed();
                mouseSpeedItem.setVisibility(View.GONE);
            }else if (viewId == R.id.tv_close_sensor_speed) {
                saveSensorSpeed();
                sensorSpeedItem.setVisibility(View.GONE);
            }
        }
    }


    /**
     * On a single-finger down on an add button, a new view is placed at that button's screen
     * position, shifted 30 dp left. The touch is always consumed.
     */
    class onTouchView implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (1 == event.getPointerCount() && event.getAction() == MotionEvent.ACTION_DOWN) {
                AutoKeyboardData data=new AutoKeyboardData();
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    data.alignLeft=location[0] - StringUtils.dip2px(getActivity(),30);
                    data.alignTop=location[1];
                int viewId = v.getId();
                // The creation time in milliseconds serves as the new view's tag for later lookups
                // and database deletes.
                String timeStamp = System.currentTimeMillis()+"";
                if (R.id.tv_create_key == viewId) {
                    data.keyType = "nor";
                    createAutoView(data, timeStamp,-1);
                }else if (R.id.tv_state_key == viewId) {
                    data.keyType = "state";
                    createAutoView(data, timeStamp,-1);
                }else if (R.id.tv_dir_key == viewId) {
                    data.keyType = "Dir";
                    if (!isExisted(data.keyType)) {
                        createAutoView(data, timeStamp,-1);
                    }
                }else if (R.id.tv_mouse_key == viewId) {
                    data.keyType = "mouse";
                    if (!isExisted(data.keyType)) {
                        createAutoView(data, timeStamp,-1);
                    }
                }
                itemSelectKey.setVisibility(View.GONE);
            }

            return true;
        }
    }
    // 获取软键盘的数据
    class GetKeyLabel implements SetAutoKeyInterface {
        @Override
        public void setAutoKey(String viewTag,int keyCode,String keyLabel) {
            setDataByTag(viewTag, keyCode, keyLabel);
        }
    }
    //监听进度条变化
    class seekbarListener implements SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar==mouseSpeedSb){
                tvMouseSpeed.setText(""+progress/10F);
            }else  if (seekBar==sensorSpeedXSb){
                tvSensorSpX.setText(""+progress);
            }else  if (seekBar==sensorSpeedYSb){
                tvSensorSpY.setText(""+progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
