/*
 * Shows an in-session settings panel with five side tabs: picture (quality, resolution, FPS and
 * float-ball switches), sharing, gesture help, auxiliary input options, and a disconnect row.
 * initView finds and wires every view, then fills them from three sources: the SettingDataBean
 * passed to the constructor, the ConnectParseBean read from the arguments in onAttach, and values
 * stored in SharePerferenceUtils. One listener class, viewClick, handles every click by comparing
 * view ids. Closing, disconnecting, FPS, float-ball, quality and resolution choices go to the
 * activity through the ISettingFragmentMsg given to setClick, while vibration and touch-mode
 * choices are written straight to SharePerferenceUtils. Every highlighted group follows a
 * reset-then-select pattern: a helper greys the whole group, then selectItem marks the chosen
 * button.
 */
package com.pelviza.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviza.Interface.ISettingFragmentMsg;
import com.pelviza.adapter.HelpAdapter;
import com.pelviza.bean.GestureBean;
import com.pelviza.bean.SettingDataBean;
import com.pelviza.maxviewer.Utils;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;
import com.pelviza.websocket.ConnectParseBean;

import java.util.ArrayList;
import java.util.List;

public class DeskSettingFragment extends Fragment {

    private static final String TAG = "DeskSettingFragment";

    /**
     * Clicking this view only asks the activity to close the panel through sendMsgToActivity.
     */
    private View closeSettingView;

    //窗口设置
    private TextView tvResolution1, tvResolution2, tvResolution3, tvQuality, tvShare, tvDisconnect, tvGesture, tvAuxiliary;
    private TextView txtQuality, txtShare, txtDisconnect, txtGesture, txtAuxiliary;
    private RelativeLayout rlQuality, rlShare, rlDisconnect, rlGesture, rlAuxiliary;
    private LinearLayout shareLayout, qualityLayout, introduceLayout, auxiliaryLayout;
    /**
     * Inflated on the first onCreateView and kept in a field, so later calls return the same view
     * tree and initView runs again on it.
     */
    private View viewParent;
    /**
     * Receives every setting that the activity applies; it stays null until setClick is called.
     */
    private ISettingFragmentMsg sendMsgToActivity;

    private ImageView switchFps, switchHideFloat;
    /**
     * showFpsFlag and hideFloatFlag hold the current switch states and are flipped on each click;
     * aspectRatio4to3 picks which of the two resolution triplets is labelled and sent.
     */
    private boolean showFpsFlag, hideFloatFlag, aspectRatio4to3;
    private TextView tvBiao, tvGao, tvChao, tvAuto;


    //分享设置
    private RelativeLayout rlShareTitle, rlContractTitle;
    private TextView shareTitle, concertTitle;
    private TextView tvShareTip, tvContractTip1, tvContractTip2;
    private LinearLayout shareItem, contractItem;
    private View shareLine, concertLine;
    private ImageView ivQr;
    private TextView tvMachine, tvVert, tvCopy;

    //操作说明
    private GridView gridView;
    private HelpAdapter helpAdapter;
    private TextView gestureTitle, rockerTitle, tvRockerTip;
    private View touchLine, rockerLine;
    private LinearLayout gestureLayout;
    private RelativeLayout rockerLayout;

    //辅助菜单
    private ImageView gamepadVibrate, mkVibrate;
    private TextView tvTouch, tvMouse;

    /**
     * Supplies the machine and verification codes for the share tab and the copy text; when it is
     * null the share fields keep their layout text and the copy button does nothing.
     */
    private ConnectParseBean connectBean;

    /**
     * Backing list for the help grid's adapter; initHelpList refills it in place, so the adapter
     * sees the new items.
     */
    private List<GestureBean> dataHelp = new ArrayList<GestureBean>();

    /**
     * Snapshot of the current session settings used to set the initial switch and button states;
     * only the one-argument constructor sets it.
     */
    SettingDataBean infoBean;

    /**
     * With this constructor infoBean stays null, so initView leaves the picture-setting controls
     * in their layout state.
     */
    public DeskSettingFragment() {

    }

    public DeskSettingFragment(SettingDataBean data) {
        this.infoBean = data;
    }

    /**
     * Must be called before the user can tap a control that reports to the activity, since those
     * branches call sendMsgToActivity directly.
     */
    public void setClick(ISettingFragmentMsg send) {
        this.sendMsgToActivity = send;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reads the Serializable stored under "data" and casts it to ConnectParseBean. onAttach
        // runs before onCreateView, so connectBean is already set when initView fills the share
        // tab.
        connectBean = (ConnectParseBean) getArguments().getSerializable("data");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only once; a view reused from an earlier call keeps whatever tab and highlight
        // state it had.
        if (viewParent == null) {
            viewParent = inflater.inflate(R.layout.fragment_desk_setting, container, false);
        }
        // Runs on every onCreateView, including when the view was reused, so listeners, labels and
        // highlights are bound again each time.
        initView();
        return viewParent;
    }

    private void initView() {
        //窗口设置
        closeSettingView = viewParent.findViewById(R.id.close_setting);
        rlQuality = viewParent.findViewById(R.id.rl_quality_setting);
        rlShare = viewParent.findViewById(R.id.rl_share_setting);
        rlGesture = viewParent.findViewById(R.id.rl_hand_tip_setting);
        rlAuxiliary = viewParent.findViewById(R.id.rl_auxiliary_setting);
        rlDisconnect = viewParent.findViewById(R.id.rl_disconnect_setting);
        tvQuality = viewParent.findViewById(R.id.tv_windows);
        tvShare = viewParent.findViewById(R.id.tv_share);
        tvAuxiliary = viewParent.findViewById(R.id.tv_auxiliary);
        tvDisconnect = viewParent.findViewById(R.id.tv_disconnect);
        tvGesture = viewParent.findViewById(R.id.tv_hand);
        txtQuality = viewParent.findViewById(R.id.tv_quality);
        txtShare = viewParent.findViewById(R.id.txt_share);
        txtGesture = viewParent.findViewById(R.id.txt_gesture);
        txtDisconnect = viewParent.findViewById(R.id.txt_disconnect);
        txtAuxiliary = viewParent.findViewById(R.id.txt_auxiliary);
        // Loads the icon font from the app's assets; the five tab icon TextViews draw their glyphs
        // with it, while the txt* labels keep the default font.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "iconfont.ttf");
        tvQuality.setTypeface(typeface);
        tvShare.setTypeface(typeface);
        tvDisconnect.setTypeface(typeface);
        tvGesture.setTypeface(typeface);
        tvAuxiliary.setTypeface(typeface);
        // Each view gets its own viewClick instance, but the class keeps no state of its own, so
        // all instances behave the same and read the fragment's fields.
        rlQuality.setOnClickListener(new viewClick());
        rlShare.setOnClickListener(new viewClick());
        rlGesture.setOnClickListener(new viewClick());
        rlAuxiliary.setOnClickListener(new viewClick());
        rlDisconnect.setOnClickListener(new viewClick());

        closeSettingView.setOnClickListener(new viewClick());

        qualityLayout = viewParent.findViewById(R.id.desk_quality);
        switchFps = viewParent.findViewById(R.id.iv_show_fps);
        switchHideFloat = viewParent.findViewById(R.id.iv_hide_ball);

        //画质选择
        tvBiao = viewParent.findViewById(R.id.tv_biao);
        tvGao = viewParent.findViewById(R.id.tv_gao);
        tvChao = viewParent.findViewById(R.id.tv_chao);
        tvAuto = viewParent.findViewById(R.id.tv_auto);


        tvResolution1 = viewParent.findViewById(R.id.tv_resolution_1);
        tvResolution2 = viewParent.findViewById(R.id.tv_resolution_2);
        tvResolution3 = viewParent.findViewById(R.id.tv_resolution_3);

        // The labels chosen here must match the sizes the click handler sends. The same flag is
        // kept in aspectRatio4to3 so both stay in step, e.g. on a 4:3 screen button 2 shows and
        // sends 1600 x 1200.
        if (Utils.isAspectRatio4to3(getActivity())) {
            aspectRatio4to3 = true;
            tvResolution1.setText(R.string.screen_1280_960);
            tvResolution2.setText(R.string.screen_1600_1200);
            tvResolution3.setText(R.string.screen_1920_1440);
        } else {
            aspectRatio4to3 = false;
            tvResolution1.setText(R.string.screen_1366_768);
            tvResolution2.setText(R.string.screen_1600_900);
            tvResolution3.setText(R.string.screen_1920_1080);
        }

        switchFps.setOnClickListener(new viewClick());
        switchHideFloat.setOnClickListener(new viewClick());
        tvBiao.setOnClickListener(new viewClick());
        tvGao.setOnClickListener(new viewClick());
        tvChao.setOnClickListener(new viewClick());
        tvAuto.setOnClickListener(new viewClick());
        tvResolution1.setOnClickListener(new viewClick());
        tvResolution2.setOnClickListener(new viewClick());
        tvResolution3.setOnClickListener(new viewClick());


        // When there is no infoBean, the switches and button highlights keep their layout
        // defaults, and showFpsFlag and hideFloatFlag stay false.
        if (infoBean != null) {
            // Switch images come from the settings snapshot; the flags that the clicks toggle are
            // copied from the same fields further down.
            switchBackground(switchFps, infoBean.showFps);
            switchBackground(switchHideFloat, infoBean.hideFloat);

            // Both groups are reset before one button in each is selected, so at most one quality
            // and one resolution button appear selected.
            setResolutionView();
            setQualityView();
            // Quality codes: 0 is auto, and 4000, 8000 and 16000 are the three fixed levels. These
            // are the same values the click handler sends. Any other value leaves every quality
            // button in the reset state from setQualityView().
            switch (infoBean.quality) {
                case 0:
                    selectItem(tvAuto);
                    break;
                case 4000:
                    selectItem(tvBiao);
                    break;
                case 8000:
                    selectItem(tvGao);
                    break;
                case 16000:
                    selectItem(tvChao);
                    break;

            }

            // Only the width is compared. 1600 and 1920 match both aspect-ratio families, and
            // button 1 sends 1280 on a 4:3 screen and 1366 otherwise.
            switch (infoBean.resolution) {
                case 1280:
                case 1366:
                    selectItem(tvResolution1);
                    break;
                case 1600:
                    selectItem(tvResolution2);
                    break;
                case 1920:
                    selectItem(tvResolution3);
                    break;
            }

            // Seeding the flags from infoBean means the first click flips the real current state;
            // e.g. with showFps true, the first tap turns the switch off and sends showFps(false).
            showFpsFlag = infoBean.showFps;
            hideFloatFlag = infoBean.hideFloat;

        }

        //分享设置
        shareLayout = viewParent.findViewById(R.id.share_setting);
        tvShareTip = viewParent.findViewById(R.id.share_tip);
        // Html.fromHtml turns markup in the string resource into styled text for the tip.
        tvShareTip.setText(Html.fromHtml(getResources().getString(R.string.share_detail_setting)));

        tvContractTip1 = viewParent.findViewById(R.id.contract_tip_one);
        tvContractTip2 = viewParent.findViewById(R.id.contract_tip_two);
        tvContractTip1.setText(Html.fromHtml(getResources().getString(R.string.share_tip_one)));
        tvContractTip2.setText(Html.fromHtml(getResources().getString(R.string.share_tip_two)));

        rlShareTitle = viewParent.findViewById(R.id.rl_share_title);
        rlContractTitle = viewParent.findViewById(R.id.rl_contract_title);
        shareItem = viewParent.findViewById(R.id.share_item);
        contractItem = viewParent.findViewById(R.id.contract_item);
        shareTitle = viewParent.findViewById(R.id.tv_share_title);
        concertTitle = viewParent.findViewById(R.id.tv_concert_title);
        shareLine = viewParent.findViewById(R.id.share_bg_line);
        concertLine = viewParent.findViewById(R.id.concert_bg_line);
        ivQr = viewParent.findViewById(R.id.iv_qrcode_setting);

        tvMachine = viewParent.findViewById(R.id.tv_machine_setting);
        tvVert = viewParent.findViewById(R.id.tv_verification_setting);
        tvCopy = viewParent.findViewById(R.id.tv_copy_setting);

        rlShareTitle.setOnClickListener(new viewClick());
        rlContractTitle.setOnClickListener(new viewClick());
        tvCopy.setOnClickListener(new viewClick());

        // Fills dataHelp before the adapter below is created, so the grid shows all eight gestures
        // when it first renders.
        initHelpList();
        introduceLayout = viewParent.findViewById(R.id.rl_help_model);
        gridView = viewParent.findViewById(R.id.gridV_help);
        gestureTitle = viewParent.findViewById(R.id.tv_touch_title);
        rockerTitle = viewParent.findViewById(R.id.tv_handler_title);
        touchLine = viewParent.findViewById(R.id.touch_bg_line);
        rockerLine = viewParent.findViewById(R.id.rocker_bg_line);
        gestureLayout = viewParent.findViewById(R.id.ll_gesture_layout);
        rockerLayout = viewParent.findViewById(R.id.rl_handler_layout);
        tvRockerTip = viewParent.findViewById(R.id.tv_rocker_tip);
        tvRockerTip.setText(Html.fromHtml(getResources().getString(R.string.handler_tip)));
        gestureTitle.setOnClickListener(new viewClick());
        rockerTitle.setOnClickListener(new viewClick());
        // The adapter keeps a reference to dataHelp and the current activity as its context.
        helpAdapter = new HelpAdapter(dataHelp, getActivity(), "set");
        gridView.setAdapter(helpAdapter);
        if (connectBean != null) {
            tvVert.setText(connectBean.verificationCode);
            tvMachine.setText(connectBean.machineCode);
            // The share string joins the machine code, verification code and getDevicesUUId() with
            // semicolons, e.g. "M1;V1;<id>", passes it to StringUtils.getShareUrl, and draws the
            // resulting URL as a QR code into ivQr.
            String shareUrl = StringUtils.getShareUrl(connectBean.machineCode + ";" + connectBean.verificationCode + ";" + getDevicesUUId());
            StringUtils.createQRImage(shareUrl, ivQr);
        }


        //辅助菜单
        auxiliaryLayout = viewParent.findViewById(R.id.desk_auxiliary);
        gamepadVibrate = viewParent.findViewById(R.id.iv_gamepad_vibrate);
        mkVibrate = viewParent.findViewById(R.id.iv_keyboard_vibrate);
        tvTouch = viewParent.findViewById(R.id.tv_touch);
        tvMouse = viewParent.findViewById(R.id.tv_mouse);

        gamepadVibrate.setOnClickListener(new viewClick());
        mkVibrate.setOnClickListener(new viewClick());
        tvTouch.setOnClickListener(new viewClick());
        tvMouse.setOnClickListener(new viewClick());

        // Both vibration switches read their state from stored preferences, not from infoBean, so
        // they keep their values across sessions.
        switchBackground(gamepadVibrate, SharePerferenceUtils.getInstance().getVibrateTag());
        switchBackground(mkVibrate, SharePerferenceUtils.getInstance().getMKVibrateTag());

        // Only the stored value "touch" highlights the touch button; any other stored value
        // highlights mouse.
        if (SharePerferenceUtils.getInstance().getTouchMode().equals("touch")) {
            selectItem(tvTouch);
        } else {
            selectItem(tvMouse);
        }


    }

    /**
     * Shows a switch as on or off by swapping its background drawable; it changes no stored value.
     */
    private void switchBackground(ImageView view, boolean isSelect) {
        if (isSelect)
            view.setBackgroundResource(R.drawable.layerlist_switch_open);
        else
            view.setBackgroundResource(R.drawable.layerlist_switch_close);
    }

    /**
     * Builds the eight gesture entries, each with a name, a description and an image, in the order
     * the grid shows them.
     */
    private void initHelpList() {
        // the view may be rebuilt, so start from an empty list
        dataHelp.clear();

        GestureBean tap = new GestureBean();
        tap.setName(getString(R.string.finger_click));
        tap.setDocument(getString(R.string.finger_click_dec));
        tap.setImg(R.drawable.ic_va_tap_set);

        GestureBean douTap = new GestureBean();
        douTap.setName(getString(R.string.finger_double_click));
        douTap.setDocument(getString(R.string.finger_double_click_dec));
        douTap.setImg(R.drawable.ic_va_doubletap_set);

        GestureBean move = new GestureBean();
        move.setName(getString(R.string.finger_move));
        move.setDocument(getString(R.string.finger_move_dec));
        move.setImg(R.drawable.ic_va_flick_set);

        GestureBean drag = new GestureBean();
        drag.setName(getString(R.string.finger_drag));
        drag.setDocument(getString(R.string.finger_drag_dec));
        drag.setImg(R.drawable.ic_va_drag_set);

        GestureBean tfdrag = new GestureBean();
        tfdrag.setName(getString(R.string.two_finger_move));
        tfdrag.setDocument(getString(R.string.two_finger_move_dec));
        tfdrag.setImg(R.drawable.ic_va_tfdrag_set);

        GestureBean twoFingerTap = new GestureBean();
        twoFingerTap.setName(getString(R.string.double_finger_click));
        twoFingerTap.setDocument(getString(R.string.double_finger_click_dec));
        twoFingerTap.setImg(R.drawable.ic_va_tftap_set);

        GestureBean cursor = new GestureBean();
        cursor.setName(getString(R.string.three_finger_click));
        cursor.setDocument(getString(R.string.three_finger_click_dec));
        cursor.setImg(R.drawable.ic_va_cursor);

        GestureBean scale = new GestureBean();
        scale.setName(getString(R.string.finger_scale));
        scale.setDocument(getString(R.string.finger_scale_dec));
        scale.setImg(R.drawable.ic_va_scale_dark_set);

        dataHelp.add(tap);
        dataHelp.add(douTap);
        dataHelp.add(move);
        dataHelp.add(drag);
        dataHelp.add(tfdrag);
        dataHelp.add(twoFingerTap);
        dataHelp.add(cursor);
        dataHelp.add(scale);
    }

    /**
     * Puts all five tab rows in their unselected state: each row gets the unselected background,
     * its icon and label turn grey, and the four content panels are hidden. The disconnect row has
     * no panel. Callers then show one panel and highlight its row, so exactly one tab looks
     * active.
     */
    private void setViewBg() {
        rlDisconnect.setBackgroundColor(getActivity().getResources().getColor(R.color.color_131417));
        rlAuxiliary.setBackgroundColor(getActivity().getResources().getColor(R.color.color_131417));
        rlGesture.setBackgroundColor(getActivity().getResources().getColor(R.color.color_131417));
        rlShare.setBackgroundColor(getActivity().getResources().getColor(R.color.color_131417));
        rlQuality.setBackgroundColor(getActivity().getResources().getColor(R.color.color_131417));
        shareLayout.setVisibility(View.GONE);
        qualityLayout.setVisibility(View.GONE);
        introduceLayout.setVisibility(View.GONE);
        auxiliaryLayout.setVisibility(View.GONE);
        tvQuality.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        tvShare.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        tvDisconnect.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        tvGesture.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        tvAuxiliary.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        txtQuality.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        txtShare.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        txtGesture.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        txtDisconnect.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
        txtAuxiliary.setTextColor(getActivity().getResources().getColor(R.color.color_FF9F9F9F));
    }

    /**
     * Greys all four quality buttons; callers follow it with selectItem on the chosen one.
     */
    private void setQualityView() {
        tvBiao.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvBiao.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));

        tvChao.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvChao.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));

        tvGao.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvGao.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));


        tvAuto.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvAuto.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));

    }

    /**
     * Greys all three resolution buttons; callers follow it with selectItem on the chosen one.
     */
    private void setResolutionView() {
        tvResolution1.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvResolution1.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));

        tvResolution2.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvResolution2.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));

        tvResolution3.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvResolution3.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));
    }

    /**
     * Greys both touch-mode buttons; callers follow it with selectItem on the chosen one.
     */
    private void setTouchMode() {
        tvMouse.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvMouse.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));

        tvTouch.setTextColor(getResources().getColor(R.color.color_FF9F9F9F));
        tvTouch.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_qulity_item));
    }

    /**
     * Applies the selected text color and background; it clears nothing, so the group must be
     * reset first.
     */
    private void selectItem(TextView view) {
        view.setTextColor(getResources().getColor(R.color.color_FF5383FF));
        view.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_quality_item_select));
    }

    /**
     * Returns the same constant string on every call; it fills the third field of the share
     * string.
     */
    private String getDevicesUUId() {
        return "ffffffff-ffff-ffff-ffff-ffffffffffff";
    }

    /**
     * The one click handler for every clickable view. Each branch matches a view id, so a view
     * whose id no branch lists does nothing when clicked.
     */
    class viewClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.close_setting) {
                // Closing is handled entirely by the activity; this fragment changes no view here.
                sendMsgToActivity.closeSetting();
            } else if (id == R.id.rl_quality_setting) {
                // Tab switch: reset every tab, then show this tab's panel and highlight its row,
                // icon and label.
                setViewBg();
                qualityLayout.setVisibility(View.VISIBLE);
                rlQuality.setBackgroundColor(getActivity().getResources().getColor(R.color.color_202028));

                tvQuality.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));
                txtQuality.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));

            } else if (id == R.id.rl_share_setting) {
                setViewBg();
                shareLayout.setVisibility(View.VISIBLE);
                rlShare.setBackgroundColor(getActivity().getResources().getColor(R.color.color_202028));

                tvShare.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));
                txtShare.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));
            } else if (id == R.id.rl_hand_tip_setting) {
                setViewBg();
                introduceLayout.setVisibility(View.VISIBLE);
                rlGesture.setBackgroundColor(getActivity().getResources().getColor(R.color.color_202028));

                tvGesture.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));
                txtGesture.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));

            } else if (id == R.id.rl_auxiliary_setting) {
                setViewBg();
                auxiliaryLayout.setVisibility(View.VISIBLE);
                rlAuxiliary.setBackgroundColor(getActivity().getResources().getColor(R.color.color_202028));

                tvAuxiliary.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));
                txtAuxiliary.setTextColor(getActivity().getResources().getColor(R.color.color_FF5383FF));

            } else if (id == R.id.tv_touch_title) {
                // Gesture and rocker are sub-tabs inside the help panel: one layout and its
                // underline are shown while the other pair is hidden, and the title colors swap to
                // match.
                gestureLayout.setVisibility(View.VISIBLE);
                rockerLayout.setVisibility(View.GONE);
                touchLine.setVisibility(View.VISIBLE);
                rockerLine.setVisibility(View.GONE);

                gestureTitle.setTextColor(getResources().getColor(R.color.color_EBECF0));
                rockerTitle.setTextColor(getResources().getColor(R.color.color_6F7076));
            } else if (id == R.id.tv_handler_title) {
                rockerLayout.setVisibility(View.VISIBLE);
                gestureLayout.setVisibility(View.GONE);
                rockerLine.setVisibility(View.VISIBLE);
                touchLine.setVisibility(View.GONE);

                rockerTitle.setTextColor(getResources().getColor(R.color.color_EBECF0));
                gestureTitle.setTextColor(getResources().getColor(R.color.color_6F7076));
            } else if (id == R.id.rl_disconnect_setting) {
                // Disconnect has no panel; it only notifies the activity and leaves the current
                // tab as it was.
                sendMsgToActivity.disconnect();
            } else if (id == R.id.iv_show_fps) {
                // The image is drawn from the new value before the flag flips, then the new value
                // is sent; e.g. false becomes an open switch, the flag becomes true, and
                // showFps(true) is called.
                switchBackground(switchFps, !showFpsFlag);
                showFpsFlag = !showFpsFlag;
                sendMsgToActivity.showFps(showFpsFlag);
            } else if (id == R.id.iv_hide_ball) {
                // Same toggle order as the FPS switch, reported through workHideDrag.
                switchBackground(switchHideFloat, !hideFloatFlag);
                hideFloatFlag = !hideFloatFlag;
                sendMsgToActivity.workHideDrag(hideFloatFlag);
            } else if (id == R.id.tv_biao) {
                // Quality buttons send 4000, 8000, 16000 or 0 for auto, the same codes initView
                // matches when restoring the selection.
                setQualityView();
                selectItem(tvBiao);
                sendMsgToActivity.setQuality(4000);
            } else if (id == R.id.tv_gao) {
                setQualityView();
                selectItem(tvGao);
                sendMsgToActivity.setQuality(8000);
            } else if (id == R.id.tv_chao) {
                setQualityView();
                selectItem(tvChao);
                sendMsgToActivity.setQuality(16000);
            } else if (id == R.id.tv_auto) {
                setQualityView();
                selectItem(tvAuto);
                sendMsgToActivity.setQuality(0);
            } else if (id == R.id.tv_resolution_1) {
                // setResolutionView() clears the previous choice so only one resolution button shows as
                // selected.
                setResolutionView();
                selectItem(tvResolution1);
                // Each resolution button sends a width and height from the family chosen by
                // aspectRatio4to3, e.g. button 1 sends 1280 x 960 on 4:3 screens and 1366 x 768
                // otherwise.
                if (aspectRatio4to3) {
                    sendMsgToActivity.setResolution(1280, 960);
                } else {
                    sendMsgToActivity.setResolution(1366, 768);
                }
            } else if (id == R.id.tv_resolution_2) {
                setResolutionView();
                selectItem(tvResolution2);
                if (aspectRatio4to3) {
                    sendMsgToActivity.setResolution(1600, 1200);
                } else {
                    sendMsgToActivity.setResolution(1600, 900);
                }
            } else if (id == R.id.tv_resolution_3) {
                setResolutionView();
                selectItem(tvResolution3);
                if (aspectRatio4to3) {
                    sendMsgToActivity.setResolution(1920, 1440);
                } else {
                    sendMsgToActivity.setResolution(1920, 1080);
                }
            } else if (id == R.id.rl_share_title) {
                // Share and contract are sub-tabs of the share panel; showing one item and its
                // underline hides the other pair and swaps the title colors.
                shareItem.setVisibility(View.VISIBLE);
                shareLine.setVisibility(View.VISIBLE);
                concertLine.setVisibility(View.GONE);
                contractItem.setVisibility(View.GONE);

                shareTitle.setTextColor(getResources().getColor(R.color.color_EBECF0));
                concertTitle.setTextColor(getResources().getColor(R.color.color_6F7076));
            } else if (id == R.id.rl_contract_title) {
                shareItem.setVisibility(View.GONE);
                contractItem.setVisibility(View.VISIBLE);
                shareLine.setVisibility(View.GONE);
                concertLine.setVisibility(View.VISIBLE);

                concertTitle.setTextColor(getResources().getColor(R.color.color_EBECF0));
                shareTitle.setTextColor(getResources().getColor(R.color.color_6F7076));
            } else if (id == R.id.tv_copy_setting && connectBean != null) {
                // Copied text format: copy_title, then the machine code, then ":\n【验证码】:", then
                // the verification code, then ":". Without connection data nothing is copied.
                String result = getString(R.string.copy_title) + connectBean.machineCode + ":\n【验证码】:" + connectBean.verificationCode + ":";
                StringUtils.copy(getActivity(), result);
            } else if (id == R.id.iv_gamepad_vibrate) {
                // The new state is the inverse of the stored preference, not of a field, so the
                // switch always follows what is saved; it is drawn and then written back.
                boolean showState = !SharePerferenceUtils.getInstance().getVibrateTag();
                switchBackground(gamepadVibrate, showState);
                SharePerferenceUtils.getInstance().setVibrateTag(showState);
            } else if (id == R.id.iv_keyboard_vibrate) {
                // Same toggle as the gamepad switch, stored under the keyboard-and-mouse vibration
                // preference.
                boolean mkShowState = !SharePerferenceUtils.getInstance().getMKVibrateTag();
                switchBackground(mkVibrate, mkShowState);
                SharePerferenceUtils.getInstance().setMKVibrateTag(mkShowState);
            } else if (id == R.id.tv_touch) {
                // Saves "touch", the exact string initView compares against to restore this
                // selection.
                setTouchMode();
                selectItem(tvTouch);
                SharePerferenceUtils.getInstance().setTouchMode("touch");
            } else if (id == R.id.tv_mouse) {
                // Saves "mouse"; initView treats any value other than "touch" as mouse, so this
                // restores the mouse highlight.
                setTouchMode();
                selectItem(tvMouse);
                SharePerferenceUtils.getInstance().setTouchMode("mouse");
            }
        }
    }


}
