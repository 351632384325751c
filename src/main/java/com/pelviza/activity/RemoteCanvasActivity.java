/*
 * Runs a full-screen remote desktop session. It reads a connection bean from the intent and builds
 * a MaxviewerCommunicator, a RemoteCanvas over the canvas FrameLayout, and MaxviewerGestures. Key,
 * touch, generic-motion and captured-pointer input goes to the communicator's pointer, keyboard or
 * gamepad, or to the gestures. The connection is driven by messages on the handler: 3 starts a
 * connect, 4 marks success and starts two self-repeating loops, 9 and 10 retry, and 205, 12, 6 and
 * 7 end a kept link. The shared maintainConnection flag decides whether a disconnect closes the
 * link or finishes the activity. A floating ball and its menus switch quality, VM size, soft
 * keyboard and mouse or touch mode, and open the share, setting, guide, gamepad and auto-key
 * fragments inside rl_drag.
 */
package com.pelviza.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pelviza.Interface.DeskHandlerInterface;
import com.pelviza.Interface.FragmentSendData;
import com.pelviza.Interface.ICloseGuideFragment;
import com.pelviza.Interface.ISettingFragmentMsg;
import com.pelviza.Interface.WebViewResetBtnInterface;
import com.pelviza.bean.DeskReportBean;
import com.pelviza.bean.SettingDataBean;
import com.pelviza.cldauth.Cldauth;
import com.pelviza.cldauth.CldauthHolder;
import com.pelviza.floatwindow.FloatBoolClickListener;
import com.pelviza.floatwindow.FloatWindowBigView;
import com.pelviza.floatwindow.MyWindowManager;
import com.pelviza.fragment.AutoKeyFragment;
import com.pelviza.fragment.DeskGuideFragment;
import com.pelviza.fragment.DeskHandlerFragment;
import com.pelviza.fragment.DeskSettingFragment;
import com.pelviza.fragment.EditAutoKeyFragment;
import com.pelviza.fragment.EditDeskHandlerFragment;
import com.pelviza.fragment.ShareFragment;
import com.pelviza.keyboard.MaxviewerSoftKeyBoard;
import com.pelviza.manager.ToastManager;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.maxviewer.MaxviewerGestures;
import com.pelviza.maxviewer.RemoteCanvas;
import com.pelviza.maxviewer.Utils;
import com.pelviza.utils.DialogUtils;
import com.pelviza.utils.ScreenUtils;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.utils.ToastUtils;
import com.pelviza.utils.VersionsUtils;
import com.pelviza.vegarena.R;
import com.pelviza.view.DragView;
import com.pelviza.view.DragViewClick;
import com.pelviza.view.ScreenUtil;
import com.pelviza.websocket.ConnectParseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity fills several listener roles: touch, generic-motion and click listener for its own
 * views, and callback target for the drag view, the fragments and the floating window.
 */
public class RemoteCanvasActivity extends Activity implements View.OnTouchListener, View.OnGenericMotionListener, DragViewClick, FragmentSendData, DeskHandlerInterface, View.OnClickListener, FloatBoolClickListener {

	private final static String TAG= "RemoteCanvasActivity";

	/**
	 * Static, so one listener is shared by every instance and outlives them; it is set through
	 * resetWebViewBtn and told to reset in onCreate.
	 */
	private static WebViewResetBtnInterface resetWebBtn;

	/**
	 * The one device id under which the virtual gamepad is registered when the handler fragment
	 * opens, and removed when it closes.
	 */
	private static final int GAME_PAD_DEVICE_ID = 255;

	/**
	 * Built in initRemoteCanvas; its view is the target of absolute mouse events, and its
	 * streamDecoder supplies frame rate, bit rate and codec to the info bar and the desk report.
	 */
	private RemoteCanvas canvas;

	/**
	 * Created in initialize only when the intent carries extras; most input and lifecycle methods
	 * here use it without a null check, so starting the activity with those extras is a
	 * precondition.
	 */
	public MaxviewerCommunicator communicator;
	/**
	 * Found and started on the first window focus; it is null before then.
	 */
	private MaxviewerSoftKeyBoard keyboard;
	private MaxviewerGestures gestures;
	/**
	 * Shared instance from CldauthHolder; it gets the handler in onResume, deskTopConnected and
	 * deskReportInfo during the session, and vmFunction(1, uuid) in finish.
	 */
	private Cldauth cldauth;

	/**
	 * Set by message 3 when a connect starts, and cleared by closeConnection and by each reconnect
	 * attempt; the disconnect paths read it to choose between closing the link and finishing.
	 */
	private boolean maintainConnection = false;
	/**
	 * Delay in ms before message 3 is sent again, both on a retry and on resume: 5 * 1000 = 5000.
	 */
	private int reconnect_delay = 5 * 1000;
	private LinearLayout itemLayoutDrag;
	private DragView dragView;
	private RelativeLayout rl_drag;
	private RelativeLayout rlFloat;
	private RelativeLayout rlImage, rlQuality, rlQualityText, rlShowFbs;
	private LinearLayout llImgText;
	private Button btnR, btnL, btn_0, btn_1, btn_2, btn_3, btn_4, btn_5, btn_6;
	private Button btnChaoqing, btnGaoqing, btnBiaoqing, btnAutomatic;
	private ShareFragment sFragment;
	private FragmentManager fManager;
	private FragmentTransaction fragmentTransaction;
	private DeskHandlerFragment deskHandlerFragment;
	private EditDeskHandlerFragment editDeskHandlerFragment;
	private DeskSettingFragment settingFragment;
	private DeskGuideFragment guideFragment;

	/**
	 * Size of the cursor bitmap made in initCursor, 64 by 64, passed to UpdateCursorBitmap as the
	 * target size.
	 */
	public int cursorbitmapWidth, cursorbitmapHeight;

	/**
	 * Decor view width and three fifths of its height, taken on first focus. For example, a 1080
	 * px high view gives (1080 / 5) * 3 = 648. The width also places the float menu and sizes the
	 * auto-key editor.
	 */
	private int keyboardWidth = 0, keyboardHeight = 0;
	/**
	 * Result code that onActivityResult treats as a return from the handler; it brings the ball
	 * back.
	 */
	public static int fromHandler = 200;
	/**
	 * Whether the local pointer should be captured. It is set when the remote cursor is hidden or
	 * the remote mouse mode is picked, and read on resume, on focus change and by the
	 * captured-pointer listener, which releases capture when it is false.
	 */
	private boolean cursorCapture = false;
	/**
	 * From the "parameter" extra; its uuid, userId, machine code and verification code feed
	 * cldauth, the streamer and the share fragment.
	 */
	private ConnectParseBean connectParseBean;
	/**
	 * From the "ShareConnect" extra. When true, the session skips the cldauth connect report, the
	 * user uuid, the vmFunction call in finish, and the drawer's quality and picture pickers.
	 */
	private boolean ShareConnected = false;
	private FrameLayout frameLayout;
	private RelativeLayout rlQuit;
	private ImageView ivSliding, ivBackgroud;
	private TextView tvQuality, tvSelectImg, tvShowFbs, tvFps, tvMbps, tvTime, tvRate;
	private TextView tvImg1366, tvImg1600, tvImg1920;

	private TextView tvKeyboard, tvMouse, tvSetting, tvAutoKey, tvDisconnect, tvGame, tvLogo, tvMouseTxt, tvContract;
	private LinearLayout fpsLayout;
	private LinearLayout slidingItem, mouseItem, keyboardItem, handItem, autoKeyItem, setItem, disconnectItem;
	/**
	 * True between onStop and onStart; while it is set, a reconnect message finishes the activity
	 * instead of retrying.
	 */
	private boolean onStopFlag = false;
	/**
	 * Retries made since the last success. Message 9 caps it at three, and it is reset by message
	 * 4, by hitting the cap and by finish; onResume reads it to resend a pending retry.
	 */
	private int reconnectTimes = 0;

	/**
	 * Set in initialize from 60 dp and 30 dp; dragClick subtracts both from the keyboard width to
	 * place the float menu on the right.
	 */
	public static int leftPx;
	public static int rightPx;
	/**
	 * Right edge of the canvas FrameLayout, refreshed on every focus change.
	 */
	public static int parentRight = 0;
	private ProgressDialog pd;

	private EditAutoKeyFragment editAutoKeyFragment;
	private AutoKeyFragment autoKeyFragment;

	/**
	 * Session settings handed to DeskSettingFragment: hideFloat, showFps, quality and resolution
	 * width. Quality stays -1 until the first connect picks one.
	 */
	private SettingDataBean setInfoBean;

	/**
	 * Tells updateInfoBar to show the fps layout; set by messages 23 and 24, by the drawer toggle
	 * and by the setting fragment.
	 */
	private boolean showFpsFlag = false;

	/**
	 * Passed to the disconnect confirm dialog. With a kept link it closes the link; with none it
	 * returns result code 15 and finishes.
	 */
	Runnable disconnect = new Runnable() {

		@Override
		public void run() {
			if (maintainConnection) {
				Log.e(TAG, " disconnect , closeConnection");
				closeConnection();
			} else {
				Log.e(TAG, " finish~ 断开桌面连接-- 设置页点击断开");
				setResult(15, null);
				finish();
			}
		}
	};

	/**
	 * Set in onDestroy so handleMessage ignores any message that is still delivered afterwards.
	 */
	private boolean onDestoryFlag = false;

	@Override
	public void onCreate(Bundle icicle) {
		Log.e(TAG, "onCreate " + hashCode());
		super.onCreate(icicle);

		// initialize runs first because it reaches requestWindowFeature, which Android accepts
		// only before the content view is set, and because it creates the communicator that
		// everything else uses.
		initialize();
		// The dialog stays up until message 4, 5, 6 or 7, or closeConnection, dismisses it;
		// connectCancel is handed to it as the cancel action.
		pd = Utils.progressDialogShow(RemoteCanvasActivity.this, getString(R.string.info_progress_dialog_connecting), getString(R.string.info_progress_dialog_establishing), null, connectCancel);
		cldauth = CldauthHolder.CldauthGet();
		if (resetWebBtn != null) {
			resetWebBtn.resetBtn();
		}
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume " + hashCode());
		super.onResume();
		// Registered on every resume, so cldauth messages reach handleMessage whenever the
		// activity is in front.
		cldauth.activityRegister(handler);
		if (cursorCapture && VersionsUtils.ApiGreaterEight()) {
			frameLayout.requestPointerCapture();
		}
		// What onPause took from the handler: a reconnect still to come, and the two loops.
		if (!maintainConnection && reconnectTimes > 0) {
			handler.sendEmptyMessageDelayed(3, reconnect_delay);
		}
		// Message 4 hides the connect background, so a GONE background means a connection was made
		// before the pause and the two loops are restarted.
		if (ivBackgroud != null && ivBackgroud.getVisibility() == View.GONE) {
			handler.post(updateInfoBar);
			handler.post(deskReportRunnable);
		}
	}

	/**
	 * Reads the bean and share flag from the extras, then builds the communicator with the current
	 * Cldauth.connectType, the canvas, the cursor bitmap and the gestures. The order matters: the
	 * canvas takes the communicator, and the gestures take the canvas and the pointer. With no
	 * extras, none of these is created.
	 */
	void initialize() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Use the extras to setup the communicator.
			connectParseBean = (ConnectParseBean) extras.getSerializable("parameter");
			ShareConnected = extras.getBoolean("ShareConnect");
			Log.e(TAG, "initialize: 连接方式：" + Cldauth.connectType);
			// The handler is passed in so the communicator can post its messages to handleMessage.
			communicator = new MaxviewerCommunicator(this, handler, Cldauth.connectType);
			communicator.init(connectParseBean);
			//Initialize the devices.
			communicator.initDevice();

			//Initialize the canvas.
			initRemoteCanvas();
			initCursor();

			//Initialize the "gestures" handler.
			gestures = new MaxviewerGestures(canvas, communicator.pointer);


			leftPx = ScreenUtil.dip2px(this, 60);
			rightPx = ScreenUtil.dip2px(this, 30);
			Log.e("RemoteCanvasActivity", "leftPx: 60 dp = " + leftPx + " px ");

		}
	}

	/**
	 * Shows a connect tip at three quarters of the display height, dividing first. For example, a
	 * 1080 px display gives 1080 / 4 * 3 = 810.
	 */
	public void showTip(int tipType) {
		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		ToastUtils.connectTip(RemoteCanvasActivity.this, tipType, defaultDisplay.getHeight() / 4 * 3);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// This also drops any pending reconnect (message 3), the floating-ball show (37), the
		// info-bar loop and the desk report loop. onResume sends the reconnect again, and starts
		// the two loops again once a connection has been made.
		handler.removeCallbacksAndMessages(null);

		// Capture is given back while paused; onResume asks for it again if cursorCapture is still
		// set.
		if (VersionsUtils.ApiGreaterEight()) {
			frameLayout.releasePointerCapture();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared so that message 9 may retry again.
		onStopFlag = false;
		FloatWindowBigView.setFloatClick(this);
		// Both float windows are removed because the session is back in front and the activity
		// takes clicks from the big window again.
		MyWindowManager.removeBigWindow(this);
		MyWindowManager.removeSmallWindow(this);
		// A ball button asked for from the floating window is performed now that the views are
		// visible, then forgotten so a later start does not replay it.
		if (floatClickId != 0) {
			onClick(findViewById(floatClickId));
			floatClickId = 0;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Read by message 9 so that no reconnect is tried while the activity is hidden.
		onStopFlag = true;
		// A session kept in the background is reached again through the floating window.
		if (maintainConnection && !isFinishing()) {
			MyWindowManager.createSmallWindow(this);
		}
	}

	// The view id of the ball button a floating-window click asked for; onStart performs it.
	private int floatClickId = 0;

	// The floating window's menu: back to the session, then what its own ball button does.
	@Override
	public void clickFloat(int type, Context context) {
		// Maps type 1 to 5 to a ball button. For example, type 1 gives close_3 (keyboard), type 2
		// gives close_1 (no action) and type 4 gives close_4 (gamepad). A type outside 1 to 5
		// throws ArrayIndexOutOfBoundsException.
		int[] ids = {R.id.close_3, R.id.close_1, R.id.close_2, R.id.close_4, R.id.close_5};
		floatClickId = ids[type - 1];
		// REORDER_TO_FRONT brings an existing instance forward, and NEW_TASK lets a non-activity
		// context start it; onStart then performs the stored click.
		context.startActivity(new Intent(context, RemoteCanvasActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Stores the listener in a static field, so it reaches instances created later.
	 */
	public static void resetWebViewBtn(WebViewResetBtnInterface webViewResetBtnInterface) {
		resetWebBtn = webViewResetBtnInterface;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// Volume keys return false without reaching the views or the communicator. In VR mode,
		// Back goes to the pointer as a mouse key.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return false;
		} else if (communicator.vrMode && keyCode == KeyEvent.KEYCODE_BACK) {
			return communicator.pointer.onMouseKeyEvent(keyCode, event);
		}

		switch (event.getSource()) {
			// This matches only an exact keyboard-plus-dpad source. Such events are always
			// consumed, and only a Home key down closes the connection.
			case InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD:
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode != KeyEvent.KEYCODE_MENU) {
					if (keyCode == KeyEvent.KEYCODE_HOME) {
						closeConnection();
					}
				}
				return true;
			case InputDevice.SOURCE_MOUSE:
				return communicator.pointer.onMouseKeyEvent(keyCode, event);
			// Relative mouse keys are consumed and dropped here.
			case InputDevice.SOURCE_MOUSE_RELATIVE:
				return true;
		}

		// The masks test bits, so a device that also reports other sources still reaches the
		// gamepad, with its device id.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
				(event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
			return communicator.gamepad.onKeyEvent(event.getDeviceId(), keyCode, event.getAction());

		// Everything that matched no source above goes to the communicator's keyboard.
		return communicator.keyboard.processLocalKeyEvent(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Queued messages are dropped first, and the flag then blocks any message still delivered,
		// so the teardown below is not interleaved with handler work.
		handler.removeCallbacksAndMessages(null);

		onDestoryFlag = true;
		Log.e(TAG, "onDestroy call disconnect " + hashCode());
		// Every destroy closes the link, whatever the screen state was when finish ran.
		closeConnection();
		MyWindowManager.removeBigWindow(this);
		MyWindowManager.removeSmallWindow(this);

		//Need to make sure the dialog is dismissed on all screens
		Utils.AlertDismiss();

		if (communicator != null)
			communicator.uninitDevice();
		System.gc();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Mouse hover and scroll, with or without the touchscreen bit, hide the soft cursor and go
		// to the pointer as absolute events against canvas.view.
		switch (event.getSource()) {
			case InputDevice.SOURCE_MOUSE:
			case InputDevice.SOURCE_MOUSE | InputDevice.SOURCE_TOUCHSCREEN:
				gestures.hideSoftCursor();
				return communicator.pointer.onLocalMouseAbsoluteEvent(event, canvas.view);
		}

		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
				(event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
			return communicator.gamepad.onMotionEvent(event);

		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Registered on slidingItem here. While the handler fragment is visible, touches go to it;
		// while auto-key is visible, they are swallowed.
		if (deskHandlerFragment != null && deskHandlerFragment.isVisible()) {
			deskHandlerFragment.viewTouch(event);
			return true;
		}
		if (autoKeyFragment != null && autoKeyFragment.isVisible()) {
			return true;
		}
		// Touches on the drag view or the drawer are consumed so they are not handled as desktop
		// input.
		if (v.getId() == dragView.getId() || v.getId() == slidingItem.getId()) {
			return true;
		}
		if (event.getSource() == InputDevice.SOURCE_MOUSE) {
			return communicator.pointer.onLocalMouseAbsoluteEvent(event, canvas.view);
		}
		return false;
	}

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		// Hover and scroll over the drag view or drawer are consumed; a mouse event on any other
		// view goes to the pointer.
		if (v.getId() == dragView.getId() || v.getId() == slidingItem.getId()) {
			return true;
		}
		if (event.getSource() == InputDevice.SOURCE_MOUSE) {
			return communicator.pointer.onLocalMouseAbsoluteEvent(event, canvas.view);
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();

		// With the screen on, closing is left to onDestroy, which closes the link in every case.
		if (!((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn()) {

			Log.e(TAG, "closeConnection 2 screen off");
			closeConnection();
		}
		if (deskHandlerFragment != null) {
			DeskHandlerFragment.releaseFragment();
		}
		if (editDeskHandlerFragment != null) {
			EditDeskHandlerFragment.releaseEditFragment();
		}
		// Only a session this device owns reports back through vmFunction; a shared session does
		// not.
		if (!ShareConnected) {
			cldauth.vmFunction(1, connectParseBean.uuid);
		}
		// The retry count is cleared so a pending retry is not resent on resume.
		reconnectTimes = 0;
		if (keyboard != null) {
			keyboard.stop();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Refreshed on every focus change, gained or lost.
		parentRight = frameLayout.getRight();

		// Immersive sticky mode is applied again on each focus gain, since leaving and regaining
		// focus can bring the system bars back.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
							| View.SYSTEM_UI_FLAG_FULLSCREEN);   // hide status bar
		}
		// Capture follows focus: it is released on loss and requested again on gain, but only
		// while cursorCapture is set.
		if (VersionsUtils.ApiGreaterEight()) {
			if (!hasFocus && cursorCapture) {
				frameLayout.releasePointerCapture();
			}
			if (hasFocus && cursorCapture) {
				frameLayout.requestPointerCapture();
			}
		}
		// The USB helper, when present, is paused on focus loss and resumed on focus gain.
		if (communicator.usb != null) {
			if (hasFocus) {
				communicator.usb.resume();
			} else {
				communicator.usb.pause();
			}
		}

		// The keyboard is started only once, on the first focus, when the decor view already has
		// its size. For example, a 1920x1080 view gives a 1920x648 keyboard area.
		if (hasFocus && keyboard == null) {
			View content = getWindow().getDecorView();
			keyboardWidth = content.getWidth();
			keyboardHeight = (content.getHeight() / 5) * 3;
			keyboard = findViewById(R.id.keyboard_temp);
			keyboard.start(communicator, keyboardWidth, keyboardHeight);
			keyboard.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return keyboard.onTouch(event);
				}
			});
			dragView.setScreenWidth(keyboardWidth);
		}
	}

	// 隐藏浮球
	public void workHideFloatView(int eventAction) {
		// Acts only when hideFloat is set. A down hides the ball and its item menu and cancels a
		// pending show; an up or cancel schedules message 37, so the ball comes back 1000 ms after
		// the last touch ends.
		if (setInfoBean.hideFloat) {

			if (eventAction == MotionEvent.ACTION_DOWN) {
				//   隐藏 悬浮球
				dragView.setVisibility(View.GONE);
				itemLayoutDrag.setVisibility(View.GONE);
				handler.removeMessages(37);
			} else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
				//   显示悬浮球
				handler.sendEmptyMessageDelayed(37, 1000);
			}

		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The handler fragment gets default handling. Auto-key, when visible, gets the event only
		// if it asks for activity operations, and the event is swallowed either way.
		if (deskHandlerFragment != null && deskHandlerFragment.isVisible()) {
			return super.onTouchEvent(event);
		}
		if (autoKeyFragment != null && autoKeyFragment.isVisible()) {
			if (autoKeyFragment.activityOperation()) {
				autoKeyFragment.fragmentHandler(event);
			}
			return true;
		}
		// Each remaining touch hides the ball or schedules its return before the event is routed.
		workHideFloatView(event.getAction());

		switch (event.getSource()) {
			case InputDevice.SOURCE_TOUCHSCREEN:
				return gestures.onTouchEvent(event);
			case InputDevice.SOURCE_MOUSE:
			case InputDevice.SOURCE_MOUSE | InputDevice.SOURCE_TOUCHSCREEN: {
				// Mouse cancel events are dropped so no stray release reaches the remote side.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					return true;
				}
				gestures.hideSoftCursor();
				return communicator.pointer.onLocalMouseAbsoluteEvent(event, canvas.view);
			}
		}

		return super.onTouchEvent(event);
	}


	public void closeConnection() {

		// Cleared first, so the handler paths, the disconnect runnable and the quit buttons treat
		// the link as gone from this point.
		maintainConnection = false;

		// notify needs the monitor, so it is taken here; it wakes at most one thread waiting on
		// the communicator, and any exception is ignored.
		synchronized (communicator) {
			try {
				communicator.notify();
			} catch (Exception e) {
			}
		}

		//Release all keys.
		if (communicator.keyboard != null) {
			// A key-up with code 0 is what the communicator keyboard receives to let go of held
			// keys.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, 0);
			communicator.keyboard.processLocalKeyEvent(0, event);
		}

		Log.e(TAG, "closeConnection: Cldauth.connectType = " + Cldauth.connectType);
		// A secondary-desktop connection ends by request; any other type disconnects directly.
		if (Cldauth.connectType == MaxviewerCommunicator.CONNECT_TYPE_SECONDARY_DESKTOP) {
			communicator.disconnect_request();
		} else {
			communicator.disconnect();
		}
		//In case the connection closes before the the connection dialog have been displayed.
		Utils.progressDialogDismiss(pd);
	}

	void initCursor() {
		// The remote cursor is copied into this 64x64 ARGB bitmap, so both recorded sizes are 64.
		communicator.cursorbitmap1 = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		cursorbitmapWidth = communicator.cursorbitmap1.getWidth();
		cursorbitmapHeight = communicator.cursorbitmap1.getHeight();
	}

	// Initialize RemoteCanvas
	void initRemoteCanvas() {

		// Window features and flags must come before setContentView, so the no-title, full-screen
		// and IME flags are set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		setContentView(R.layout.activity_remote_canvas);

		ivBackgroud = findViewById(R.id.iv_connect_bg);
		frameLayout = findViewById(R.id.FrameLayout_canvas);
		frameLayout.setFocusable(true);

		// Built after the content view so it can use frameLayout; it also gets the handler and
		// communicator.
		canvas = new RemoteCanvas(frameLayout, handler, communicator);

		// On newer API levels, captured relative mouse motion goes to the pointer. If capture is
		// no longer wanted, the listener releases it but still forwards the current event.
		if (VersionsUtils.ApiGreaterEight()) {
			frameLayout.setDefaultFocusHighlightEnabled(false);
			frameLayout.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {
				@Override
				public boolean onCapturedPointer(View view, MotionEvent event) {

					if (!cursorCapture) {
						frameLayout.releasePointerCapture();
					}

					return communicator.pointer.onLocalMouseRelativeEvent(event);
				}
			});
		}

		rl_drag = findViewById(R.id.rl_drag);
		dragView = findViewById(R.id.tv_free);
		dragView.setDragClick(this);
		rlFloat = findViewById(R.id.big_window_layout);

		btnR = findViewById(R.id.back_r);
		btnL = findViewById(R.id.back);
		btn_0 = findViewById(R.id.close_1);
		btn_1 = findViewById(R.id.close_2);
		btn_2 = findViewById(R.id.close_3);
		btn_3 = findViewById(R.id.close_4);
		btn_4 = findViewById(R.id.close_5);
		btn_5 = findViewById(R.id.close_6);
		btn_6 = findViewById(R.id.close_7);


		// All ball and drawer controls share onClick, which switches on the view id.
		btnR.setOnClickListener(this);
		btnL.setOnClickListener(this);
		btn_0.setOnClickListener(this);
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_4.setOnClickListener(this);
		btn_5.setOnClickListener(this);
		btn_6.setOnClickListener(this);


		// 侧滑
		slidingItem = findViewById(R.id.sliding_item);
		slidingItem.setOnClickListener(this);
		slidingItem.setOnGenericMotionListener(this);
		slidingItem.setOnTouchListener(this);
		ivSliding = findViewById(R.id.iv_sliding_bg);
		rlQuit = findViewById(R.id.rl_quit);

		// 画质选择
		btnChaoqing = findViewById(R.id.btn_chaoqing);
		btnGaoqing = findViewById(R.id.btn_gaoqing);
		btnBiaoqing = findViewById(R.id.btn_biaoqing);
		btnAutomatic = findViewById(R.id.btn_automatic);
		tvQuality = findViewById(R.id.tv_select_quality);
		rlImage = findViewById(R.id.rl_image_child);
		llImgText = findViewById(R.id.ll_pic_text);
		rlQuality = findViewById(R.id.rl_quality_child);
		rlQualityText = findViewById(R.id.rl_huazhi);
		fpsLayout = findViewById(R.id.fps_info);
		tvFps = findViewById(R.id.info_frame_rate);
		tvTime = findViewById(R.id.info_bit_rate);
		tvRate = findViewById(R.id.bit_rate);
		tvMbps = findViewById(R.id.info_display_resolution);
		rlShowFbs = findViewById(R.id.rl_show_fbs_info);
		tvShowFbs = findViewById(R.id.tv_show_fbs);
		// fbs 分辨率
		tvImg1366 = findViewById(R.id.tv_pic_1366);
		tvImg1600 = findViewById(R.id.tv_pic_1600);
		tvImg1920 = findViewById(R.id.tv_pic_1920);
		tvSelectImg = findViewById(R.id.tv_select_pic);

		// 监听事件
		ivSliding.setOnClickListener(this);
		rlQuit.setOnClickListener(this);
		btnChaoqing.setOnClickListener(this);
		btnGaoqing.setOnClickListener(this);
		btnBiaoqing.setOnClickListener(this);
		btnAutomatic.setOnClickListener(this);
		rlQuality.setOnClickListener(this);
		rlImage.setOnClickListener(this);
		tvImg1366.setOnClickListener(this);
		tvImg1600.setOnClickListener(this);
		tvImg1920.setOnClickListener(this);
		rlShowFbs.setOnClickListener(this);

		// 拖动球
		tvLogo = findViewById(R.id.tv_logo);
		tvMouse = findViewById(R.id.tv_mouse_icon);
		mouseItem = findViewById(R.id.ll_mouse);
		tvKeyboard = findViewById(R.id.tv_keyboard_icon);
		keyboardItem = findViewById(R.id.ll_keyboard);
		tvGame = findViewById(R.id.tv_gamepad_icon);
		handItem = findViewById(R.id.ll_hand);
		tvSetting = findViewById(R.id.tv_setting_icon);
		setItem = findViewById(R.id.ll_set);
		autoKeyItem = findViewById(R.id.ll_auto_key);
		tvAutoKey = findViewById(R.id.tv_auto_key_icon);
		tvDisconnect = findViewById(R.id.tv_disconnect_icon);
		disconnectItem = findViewById(R.id.ll_disconnect);
		tvContract = findViewById(R.id.tv_contract_logo);
		tvMouseTxt = findViewById(R.id.tv_mouse_txt);

		// The mouse entry starts from the saved touch mode: "touch" shows the touch label and
		// icon, and any other value shows the mouse pair.
		if (SharePerferenceUtils.getInstance().getTouchMode().equals("touch")) {
			tvMouseTxt.setText(getString(R.string.touch_format));
			tvMouse.setText(getString(R.string.svg_wm_touch));
		} else {
			tvMouseTxt.setText(getString(R.string.mouse_format));
			tvMouse.setText(getString(R.string.svg_wm_mouse));
		}

		itemLayoutDrag = findViewById(R.id.item_drag);


		tvLogo.setOnClickListener(this);
		tvContract.setOnClickListener(this);
		mouseItem.setOnClickListener(this);
		keyboardItem.setOnClickListener(this);
		handItem.setOnClickListener(this);
		autoKeyItem.setOnClickListener(this);
		setItem.setOnClickListener(this);
		disconnectItem.setOnClickListener(this);


		// One typeface, loaded once from assets, is shared by every icon view and the drag ball.
		Typeface mFont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
		tvLogo.setTypeface(mFont);
		tvMouse.setTypeface(mFont);
		tvKeyboard.setTypeface(mFont);
		tvGame.setTypeface(mFont);
		tvAutoKey.setTypeface(mFont);
		tvSetting.setTypeface(mFont);
		tvDisconnect.setTypeface(mFont);
		tvContract.setTypeface(mFont);
		dragView.setTypeface(mFont);

		// Quality -1 means no pick yet; message 4 replaces it with 2000 on the first connect.
		// Resolution 1600 is the width the setting fragment starts from.
		setInfoBean = new SettingDataBean();
		setInfoBean.hideFloat = false;
		setInfoBean.showFps = false;
		setInfoBean.quality = -1;
		setInfoBean.resolution = 1600;
	}

	// 改变fbs分辨率
	public void changeVMResolution(int width, int height) {
		// The new monitor size is asked for and the local geometry is updated at once, without
		// waiting for a reply. For example, the 1366 entry gives a 1366x768 remote size.
		communicator.MonitorConfigUpdate(width, height);
		// 设置完 VM 后本地的 remoteWidth remoteHeight 和 canvas 中的均改变
		communicator.remoteWidth = width;
		communicator.remoteHeight = height;
		canvas.calcRemoteGeometry();
	}

	void showDialogAndQuit(final String title, final String error) {
		// closeConnection() must be run before the dialog is shown.
		closeConnection();
		// The dialog is posted so it appears after the current work ends. A null or empty error
		// falls back to the generic connection-failed text.
		handler.post(new Runnable() {

			@Override
			public void run() {

				if (error != null && error.length() > 0) {
					Utils.showDialog(RemoteCanvasActivity.this, title, error);
				} else {
					Utils.showDialog(RemoteCanvasActivity.this, title, getString(R.string.error_connection_failed));
				}
			}
		});
	}

	// Handles the connection, cursor and UI messages sent to this activity.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After onDestroy every message is ignored, so nothing touches released views or the
			// closed communicator.
			if (onDestoryFlag) {
				return;
			}
			int type = msg.what;
			switch (type) {
				// 开始连接
				case 3:
					Log.e(TAG, "recv connect start " + maintainConnection);
					// A connect starts only when no link is kept, so a duplicate message 3 does
					// nothing; the flag is set before connect is called.
					if (maintainConnection == false) {
						maintainConnection = true;
						communicator.connect();
					}
					break;

				// 服务器消息,之后按重连处理
				case 10:
					// The server text in obj is toasted, then execution falls into case 9 with no
					// break.
					ToastManager.showLongToast((String) msg.obj);
					// falls through to the reconnect handling
				// 重连
				case 9:
					closeShareFragment();
					Log.e(TAG, "recv reconnect " + maintainConnection + " onStop " + onStopFlag);

					// A kept link on a visible activity is retried up to three times: each try
					// sets maintainConnection false and sends 3 after 5000 ms, so 3 starts a fresh
					// connect. On the fourth failure, reconnectTimes returns to 0 and an error
					// dialog is shown. Otherwise the activity finishes.
					if (maintainConnection && !onStopFlag) {
						if (!pd.isShowing()) {
							pd.show();
						}
						Log.e(TAG, "reconnect delay " + reconnect_delay);
						if (reconnectTimes < 3) {
							Log.e(TAG, "重连 times =  " + reconnectTimes);
							reconnectTimes += 1;
							maintainConnection = false;
							handler.sendEmptyMessageDelayed(3, reconnect_delay);
						} else {
							Log.e(TAG, "不重连 ,times =  " + reconnectTimes);
							reconnectTimes = 0;
							DialogUtils.missDialog(RemoteCanvasActivity.this, getString(R.string.error_connect));
						}
					} else {
						finish();
					}
					break;

				// 连接失败
				case 5:
					Log.i(TAG, "recv connect failure " + maintainConnection);
					// Only the dialog is dismissed; the link flag and the retry count are left
					// alone.
					if (maintainConnection)
						Utils.progressDialogDismiss(pd);
					break;

				// 连接错误
				case 6:
				case 7:
					// Messages 6 and 7 act only on a kept link: the dialog goes away and the link
					// closes, with obj as the error text.
					if (maintainConnection) {
						Utils.progressDialogDismiss(pd);
						showDialogAndQuit(getString(R.string.info_notice), (String) msg.obj);
					}
					break;

				// 桌面连接成功
				case 4:
					Log.e(TAG, "handleMessage: 桌面连接成功 消息 ");
					// On success the retry count resets and the connect background is hidden;
					// onResume later checks that hidden background.
					reconnectTimes = 0;
					Utils.progressDialogDismiss(pd);
					ivBackgroud.setVisibility(View.GONE);

					// For a session it owns, the desktop is reported to cldauth and the user uuid
					// is sent; the display client uuid is sent in both cases.
					if (!ShareConnected) {
						cldauth.deskTopConnected(connectParseBean.uuid);
						communicator.StreamerSetUserUuid(connectParseBean.userId);
					}
					communicator.StreamerSetDisplayClientUuid(cldauth.registerParameter.uuid);

					// 显示球
					itemLayoutDrag.setVisibility(View.VISIBLE);

					// The microphone request is made once, since the saved flag is cleared right
					// after. When a request is actually made, its answer opens the guide fragment.
					if (SharePerferenceUtils.getInstance().isAskPermission()) {
						voicePermission();
						SharePerferenceUtils.getInstance().askPermission(false);
					}

					// On newer APIs the local mouse is used and USB is started with false. On
					// older ones, a driver check of 0 gives the local mouse with driver capture
					// enabled; any other result gives the remote mouse, with cursor capture on and
					// USB started with true.
					if (VersionsUtils.ApiGreaterEight()) {
						communicator.cursorMode = MaxviewerCommunicator.LOCAL_MOUSE;
						if (communicator.usb != null) {
							communicator.usb.start(false);
						}
					} else {
						if (communicator.DriverCursorCpatureCheck() == 0) {
							communicator.cursorMode = MaxviewerCommunicator.LOCAL_MOUSE;
							if (communicator.usb != null) {
								communicator.usb.start(false);
							}
							communicator.driverCursorCpatureEnable = true;
							communicator.DriverCursorCpatureInit();
						} else {
							communicator.cursorMode = MaxviewerCommunicator.REMOTE_MOUSE;
							cursorCapture = true;
							communicator.StreamerCursorCapture(1);
							if (communicator.usb != null) {
								communicator.usb.start(true);
							}
						}
					}

					Log.i(TAG, "cursor mode " + communicator.cursorMode);

					// In saved mouse mode the soft mouse is toggled 1.5 s later; as a posted
					// runnable, it is dropped if onPause clears the handler first.
					if (SharePerferenceUtils.getInstance().getTouchMode().equals("mouse"))
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								gestures.changeSoftMouseMode();
							}
						}, 1500);
					// Shows the remote size as a toast, such as "1920x1080".
					String text = communicator.remoteWidth + "x" + communicator.remoteHeight;
					Toast.makeText(RemoteCanvasActivity.this, text, Toast.LENGTH_SHORT).show();

					communicator.gamepad.start();

					// Only -1 counts as no pick, so the first connect uses 2000. Later reconnects
					// reuse the last pick, including 0 for automatic or 16000 for the top button.
					if (setInfoBean.quality < 0) {
						Log.e(TAG, "set quality 2000");
						setInfoBean.quality = 2000;
						communicator.StreamerRestart(setInfoBean.quality);
					} else {
						Log.e(TAG, "set quality " + setInfoBean.quality);
						communicator.StreamerRestart(setInfoBean.quality);
					}
					canvas.streamDecoder.initFrameInfo();
					communicator.LatencyTestStart();

					// Both loops reschedule themselves, so a copy still queued from the last
					// connect is removed first.
					handler.removeCallbacks(updateInfoBar);
					handler.removeCallbacks(deskReportRunnable);
					handler.post(updateInfoBar);
					handler.post(deskReportRunnable);
					break;

				// 云认证断开连接
				case 205:
					Log.e(TAG, "断开桌面连接-- 收到云认证断开连接消息 " + maintainConnection);
					// A kept link is closed and the activity is finished 2000 ms later unless it
					// is already finishing; without a link it finishes at once.
					if (maintainConnection) {
						closeConnection();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.e(TAG, "force finish start Cldauth MSG_DISCONNECTED");
								if (!isFinishing()) {
									Log.e(TAG, "force finish Cldauth MSG_DISCONNECTED");
									finish();
								}
							}
						}, 2000);
					} else {
						finish();
					}
					break;

				// received when mouse cursor requires change
				case 25:
					onCursorUpdateBitmap();
					break;

				// received when local mouse cursor requires change to position (according to gestures)
				case 34:
					if (canvas != null)
						canvas.calcRemoteGeometry();
					break;

				case 21:
					canvas.updateLayoutSizeProc(msg.arg1, msg.arg2);
					break;

				case 12:
					Log.e(TAG, "recv agent disconnect " + maintainConnection);
					// An agent disconnect closes a kept link but leaves the activity open.
					if (maintainConnection) {
						closeConnection();
					}
					break;

				// 外接显示进入
				case 31:
					showTip(1);
					break;

				// 外接显示退出
				case 32:
					showTip(2);
					break;

				// 显示悬浮球
				case 37:
					// Only the ball comes back; the expanded item menu stays hidden.
					dragView.setVisibility(View.VISIBLE);
					break;

				case 14:
					// Only logged; no state changes for 14 or 15.
					Log.e(TAG, "recv CLD_APP_SWITCH");
					break;

				case 15:
					Log.e(TAG, "recv CLD_APP_SWITCH_OVER");
					break;

				// 开关帧率
				case 23:
					Log.i(TAG, "recv CLD_SHOW_FRAME_INFO");
					// The info bar picks this up on its next one-second run.
					showFpsFlag = true;
					break;
				case 24:
					Log.i(TAG, "recv CLD_HIDE_FRAME_INFO");
					showFpsFlag = false;
					break;

				case 38:
					Log.e(TAG, "handleMessage: 3指切换模式");
					//  1 mouse, 2 touch
					if (msg.arg1 == 1) {
						tvMouseTxt.setText(getString(R.string.mouse_format));
						tvMouse.setText(getString(R.string.svg_wm_mouse));
					} else if (msg.arg1 == 2) {
						tvMouseTxt.setText(getString(R.string.touch_format));
						tvMouse.setText(getString(R.string.svg_wm_touch));
					}
					break;

				// 拖动球
				case 16:
					// The ball is not shown while the expanded item menu is visible, so the two do
					// not appear together.
					if (itemLayoutDrag.getVisibility() == View.VISIBLE) {
						return;
					}
					dragView.setVisibility(View.VISIBLE);
					break;

				// 显示分享
				case 26:
					showShareFragment();
					break;

				// 关闭分享
				case 27:
					closeShareFragment();
					break;
			}
		}
	};

	// 选择麦克风权限
	private void voicePermission() {
		// Request code 8080 ties the answer to onRequestPermissionsResult; when the permission is
		// already granted, no request is made and no callback follows.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 8080);
			Log.e(TAG, "voicePermission: 申请权限");
		} else { // 有权限
			Log.e(TAG, "voicePermission: 已有权限");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//  8080  麦克风回调
		if (8080 == requestCode) {
			// An empty grantResults, which the platform gives when a request is cancelled, is
			// treated as a denial and toasted; the guide fragment opens either way.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "权限获取成功");
			} else {
				ToastManager.showShortToast(getString(R.string.refuse_permission));
				Log.e(TAG, "拒绝麦克风权限");
			}
			showGuideFragment();
		}
	}

	Runnable connectCancel = new Runnable() {
		@Override
		public void run() {
			// The link is closed and the aborted notice shown, but the activity is not finished
			// here.
			closeConnection();
			Log.i("cldmind", "show connectCancel");
			Utils.showDialog(RemoteCanvasActivity.this, getString(R.string.info_notice), getString(R.string.info_progress_dialog_aborted));
		}
	};

	Runnable deskReportRunnable = new Runnable() {
		@Override
		public void run() {
			// Every 30 s, fills a DeskReportBean with the decoder's bit and frame rates, the
			// remote size as width*height, the measured latency and the codec name, and hands it
			// to cldauth. Message 4 starts it, and onPause's clear stops it.
			DeskReportBean drb = new DeskReportBean();
			drb.b = canvas.streamDecoder.getBitRate() + "";
			drb.f = canvas.streamDecoder.getFrameRate() + "";
			drb.s = communicator.remoteWidth + "*" + communicator.remoteHeight;
			drb.l = communicator.LatencyTestGet() + "";
			// mediaFormat 0 is reported as H264, and any other value as H265.
			if (canvas.streamDecoder.mediaFormat == 0) {
				drb.m = "H264";
			} else {
				drb.m = "H265";
			}

			cldauth.deskReportInfo(drb);
			handler.postDelayed(deskReportRunnable, 30000);
		}
	};

	// Called when the remote cursor bitmap or its visibility changes.
	public void onCursorUpdateBitmap() {
		// In any mode but the local mouse, no icon is changed; the communicator's monitor is still
		// notified before returning, as on the normal path.
		if (communicator.cursorMode != MaxviewerCommunicator.LOCAL_MOUSE) {
			synchronized (communicator) {
				try {
					communicator.notify();
				} catch (Exception e) {
				}
			}
			return;
		}

		// The bitmap is marked as set and the shared hide flag goes to the pointer. A non-zero
		// flag captures the local pointer: through requestPointerCapture on Android O and later,
		// or through the null icon and driver capture below that.
		communicator.cursorbitmapSetFlag = true;
		communicator.pointer.setCursorHideflag(MaxviewerCommunicator.cursorUpdateHideFlag);
		if (MaxviewerCommunicator.cursorUpdateHideFlag != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				cursorCapture = true;
				frameLayout.requestPointerCapture();
			} else {
				PointerIcon icon = PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL);
				getWindow().getDecorView().setPointerIcon(icon);
				cursorCapture = true;
				if(communicator.driverCursorCpatureEnable){
					communicator.DriverCursorCpatureStart();
				}
			}
		} else {
			// PointerIcon.create exists from Android N. There, the remote cursor is copied into
			// cursorbitmap1, set as the icon at its hot spot, and any capture in force is ended.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				communicator.UpdateCursorBitmap(communicator.cursorbitmap1, communicator.cursorUpdateW, communicator.cursorUpdateH, cursorbitmapWidth, cursorbitmapHeight);
				PointerIcon icon = PointerIcon.create(communicator.cursorbitmap1, communicator.cursorHotSpotx, communicator.cursorHotSpoty);
				getWindow().getDecorView().setPointerIcon(icon);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (cursorCapture == true) {
						cursorCapture = false;
						frameLayout.releasePointerCapture();
					}
				} else {
					if (cursorCapture == true) {
						cursorCapture = false;
						if(communicator.driverCursorCpatureEnable){
							communicator.DriverCursorCpatureStop();
						}
					}
				}
			}
		}

		// Object.notify requires holding the monitor; it wakes at most one thread waiting on the
		// communicator.
		synchronized (communicator) {
			try {
				communicator.notify();
			} catch (Exception e) {
			}
		}
	}

	private List<View> getChildView() {
		// The seven ball buttons, close_1 to close_7 in btn_0 to btn_6 order, in the list form
		// createCircleLayout takes.
		List<View> views = new ArrayList<>();
		views.add(btn_0);
		views.add(btn_1);
		views.add(btn_2);
		views.add(btn_3);
		views.add(btn_4);
		views.add(btn_5);
		views.add(btn_6);
		return views;
	}

	// Lays the child views out on an arc around the given view.
	private void createCircleLayout(View view, List<View> list) {
		// The center is the view's midpoint in parent coordinates, and the radius is half the
		// parent's shorter side; each child is pulled in by half its larger side. Angles start
		// straight up and go clockwise, or counter-clockwise when the ball is on the right. With
		// seven children the step is 209 / 7 ≈ 29.86°, so the last sits near 179°, almost straight
		// down.
		double centerX = (int) view.getX() + (double) (view.getWidth() / 2);
		double centerY = (int) view.getY() + (double) (view.getHeight() / 2);
		View parent = (View) view.getParent();
		int radius = Math.min(parent.getWidth(), parent.getHeight()) / 2;
		int size = list.size();
		double angleStep = 209.0 / size;
		if (dragView.isRight) {
			angleStep = -angleStep;
		}
		for (int i = 0; i < size; i++) {
			View child = list.get(i);
			int childRadius = radius - Math.max(child.getWidth(), child.getHeight()) / 2;
			double angle = angleStep * (Math.PI / 180) * i;
			double x = centerX + Math.sin(angle) * childRadius;
			double y = centerY - Math.cos(angle) * childRadius;
			child.setX((int) (x - child.getWidth() / 2));
			child.setY((int) (y - child.getHeight() / 2));
		}
	}

	// 右侧拖动球
	@Override
	public void onClick(View v) {
		// One handler for every ball, drawer and menu control; most branches also hide the
		// expanded menu rlFloat and bring the ball back.
		switch (v.getId()) {
			case R.id.back_r:
			case R.id.back:
				rlFloat.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.VISIBLE);
				break;
			case R.id.close_1:
				// Does nothing, so a float-window click of type 2 has no effect.
				break;
			case R.id.close_2:  //分享
				showShareFragment();
				rlFloat.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.VISIBLE);
				break;
			case R.id.close_3:   //键盘
				int visibility = keyboard.getVisibility();
				// INVISIBLE counts as hidden, so the keyboard toggles between VISIBLE and GONE.
				if (visibility == View.GONE || visibility == View.INVISIBLE) {
					keyboard.setVisibility(View.VISIBLE);
				} else {
					keyboard.setVisibility(View.GONE);
				}
				rlFloat.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.VISIBLE);
				break;
			case R.id.close_4:    //手柄
				// The gamepad hides the menu, ball and keyboard, turns the soft mouse off if it is
				// on and closes sharing before the handler fragment is added.
				rlFloat.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.INVISIBLE);
				keyboard.setVisibility(View.GONE);
				if (gestures.getSoftMouseMode()) {
					gestures.changeSoftMouseMode();
				}
				closeShareFragment();
				showHandler();
				break;
			case R.id.close_5:
				gestures.changeSoftMouseMode();
				rlFloat.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.VISIBLE);
				break;
			case R.id.close_6:  //设置
				rl_drag.setVisibility(View.VISIBLE);
				dragView.setVisibility(View.VISIBLE);
				slidingItem.setVisibility(View.VISIBLE);
				rlFloat.setVisibility(View.INVISIBLE);
				// The fps entry's text follows whether the fps layout is shown right now.
				int fpsVis = fpsLayout.getVisibility();
				if (fpsVis == View.VISIBLE) {
					tvShowFbs.setText(getString(R.string.hide_fbs));
				} else {
					tvShowFbs.setText(getString(R.string.show_fbs));
				}
				break;
			case R.id.iv_sliding_bg:
				slidingItem.setVisibility(View.GONE);
				llImgText.setVisibility(View.GONE);
				rlQualityText.setVisibility(View.GONE);
				break;
			// Both the drawer's quit row and close_7 make the same choice as the disconnect
			// runnable: close a kept link, or return result 15 and finish.
			case R.id.rl_quit:
			case R.id.close_7:  //退出
				rlFloat.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.VISIBLE);
				Log.e(TAG, "断开桌面连接-- 左侧抽屉点击断开 " + maintainConnection);
				keyboard.setVisibility(View.GONE);
				slidingItem.setVisibility(View.GONE);
				llImgText.setVisibility(View.GONE);
				rlQualityText.setVisibility(View.GONE);
				if (maintainConnection) {
					closeConnection();
				} else {
					Log.e(TAG, " finish~ 断开桌面连接-- 左侧抽屉点击断开");
					setResult(15, null);
					finish();
				}
				break;

			case R.id.rl_quality_child:
				// In a shared session the picture pickers do nothing; opening one picker closes
				// the other.
				if (ShareConnected) {
					return;
				}
				llImgText.setVisibility(View.GONE);
				if (rlQualityText.getVisibility() == View.VISIBLE) {
					rlQualityText.setVisibility(View.GONE);
				} else {
					rlQualityText.setVisibility(View.VISIBLE);
				}
				break;
			// Each quality button restarts the streamer with a fixed value and keeps it for
			// reconnects: automatic 0, then 4000, 8000 and 16000.
			case R.id.btn_automatic:
				tvQuality.setText(getString(R.string.automatic));
				setInfoBean.quality = 0;
				communicator.StreamerRestart(setInfoBean.quality);
				break;
			case R.id.btn_biaoqing:
				tvQuality.setText(getString(R.string.biaoqing));
				setInfoBean.quality = 4000;
				communicator.StreamerRestart(setInfoBean.quality);
				break;
			case R.id.btn_gaoqing:
				tvQuality.setText(getString(R.string.gaoqing));
				setInfoBean.quality = 8000;
				communicator.StreamerRestart(setInfoBean.quality);
				break;
			case R.id.btn_chaoqing:
				tvQuality.setText(getString(R.string.chaoqing));
				setInfoBean.quality = 16000;
				communicator.StreamerRestart(setInfoBean.quality);
				break;
			case R.id.rl_image_child:
				if (ShareConnected) {
					return;
				}
				rlQualityText.setVisibility(View.GONE);
				if (llImgText.getVisibility() == View.VISIBLE) {
					llImgText.setVisibility(View.GONE);
				} else {
					llImgText.setVisibility(View.VISIBLE);
				}
				break;
			// Each size entry sets its label and asks the VM for that size, for example 1600x900.
			case R.id.tv_pic_1366:
				tvSelectImg.setText(R.string.screen_1366_768);
				changeVMResolution(1366, 768);
				break;
			case R.id.tv_pic_1600:
				tvSelectImg.setText(R.string.screen_1600_900);
				changeVMResolution(1600, 900);
				break;
			case R.id.tv_pic_1920:
				tvSelectImg.setText(R.string.screen_1920_1080);
				changeVMResolution(1920, 1080);
				break;
			case R.id.rl_show_fbs_info:
				// Only the flag changes here; updateInfoBar shows or hides the layout on its next
				// run. hasCallbacks exists from API 29, so the loop is posted there if it is not
				// queued; on older levels the flag waits for the loop that message 4 started.
				if (View.GONE == fpsLayout.getVisibility()) {
					showFpsFlag = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (!handler.hasCallbacks(updateInfoBar)) {
							handler.post(updateInfoBar);
						}
					}
				} else {
					Log.e(TAG, "onReceive: 隐藏");
					showFpsFlag = false;
				}
				slidingItem.setVisibility(View.GONE);
				break;
			case R.id.tv_logo:
			case R.id.tv_contract_logo:  //球关闭
				itemLayoutDrag.setVisibility(View.GONE);
				dragView.setVisibility(View.VISIBLE);
				break;
			case R.id.ll_mouse: {
				// The label is flipped by comparing its text with the mouse string, and then the
				// gesture mode is toggled.
				if (tvMouseTxt.getText().toString().equals(getString(R.string.mouse_format))) {
					tvMouseTxt.setText(getString(R.string.touch_format));
					tvMouse.setText(getString(R.string.svg_wm_touch));
				} else {
					tvMouseTxt.setText(getString(R.string.mouse_format));
					tvMouse.setText(getString(R.string.svg_wm_mouse));
				}
				gestures.changeSoftMouseMode();
			}
			break;
			case R.id.ll_keyboard:  //键盘
				int keyboardVisibility = keyboard.getVisibility();
				if (keyboardVisibility == View.GONE || keyboardVisibility == View.INVISIBLE) {
					keyboard.setVisibility(View.VISIBLE);
				} else {
					keyboard.setVisibility(View.GONE);
				}
				break;
			case R.id.ll_hand:    //手柄
				itemLayoutDrag.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.INVISIBLE);
				keyboard.setVisibility(View.GONE);
				if (gestures.getSoftMouseMode()) {
					gestures.changeSoftMouseMode();
				}
				closeShareFragment();
				showHandler();
				break;
			case R.id.ll_auto_key:
				// Auto-key opens like the gamepad: the item menu and ball hide, the soft mouse is
				// turned off if it is on, and the fragment is added.
				itemLayoutDrag.setVisibility(View.INVISIBLE);
				dragView.setVisibility(View.INVISIBLE);
				keyboard.setVisibility(View.GONE);
				if (gestures.getSoftMouseMode()) {
					gestures.changeSoftMouseMode();
				}
				closeShareFragment();
				showAutoKey();
				break;
			case R.id.ll_set: //设置
				showSettingFragment();
				break;
			case R.id.ll_disconnect: { //断开连接
				// Asks for confirmation, with the disconnect runnable as the action.
				DialogUtils.dismissDialog(this, disconnect);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result equal to fromHandler (200) brings the ball back.
		if (resultCode == fromHandler) {
			dragView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示 Fragment
	 */
	private void showShareFragment() {
		// A new share fragment is made each time and replaces whatever sits in rl_drag; the
		// state-loss commit lets this run from a handler message after state has been saved.
		sFragment = ShareFragment.newInstance(connectParseBean.machineCode, connectParseBean.verificationCode, "", false);
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		fragmentTransaction = fManager.beginTransaction();
		fragmentTransaction.replace(R.id.rl_drag, sFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 关闭 Fragment
	 */
	@Override
	public void closeShareFragment() {
		// Hides rather than removes, and only when visible; sFragment and fManager are both set
		// once showShareFragment has run.
		if (sFragment != null && sFragment.isVisible()) {
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.hide(sFragment).commit();
		}
	}


	@Override
	public void dragClick(int position) {
		float x, y;
		// Position 0 places the menu at the right edge minus both margins, and 1 at the left edge.
		// Both center it on the ball's y, clamp it between 0 and screen height minus menu height,
		// and leave it INVISIBLE; any other position swaps the ball for the item menu. For
		// example, screen 1000, menu 400 and ball y 900 give 700, then 600.
		if (0 == position) {
			x = keyboardWidth - rlFloat.getWidth() - leftPx - rightPx;
			rlFloat.setX(x);
			y = dragView.y - rlFloat.getHeight() / 2;
			if (y >= 0) {
				if (y + rlFloat.getHeight() > ScreenUtils.getScreenHeight(this)) {
					y = ScreenUtils.getScreenHeight(this) - rlFloat.getHeight();
				}
			} else {
				y = 0;
			}
			rlFloat.setY(y);
			rlFloat.setVisibility(View.INVISIBLE);
		} else if (1 == position) {
			rlFloat.setX(0);
			y = dragView.y - rlFloat.getHeight() / 2;
			if (y >= 0) {
				if (y + rlFloat.getHeight() > ScreenUtils.getScreenHeight(this)) {
					y = ScreenUtils.getScreenHeight(this) - rlFloat.getHeight();
				}
			} else {
				y = 0;
			}
			rlFloat.setY(y);
			rlFloat.setVisibility(View.INVISIBLE);
		} else {
			dragView.setVisibility(View.INVISIBLE);
			itemLayoutDrag.setVisibility(View.VISIBLE);
		}
	}

	//打开设置界面
	private void showSettingFragment() {
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		// fps 控制显示
		if (fpsLayout.getVisibility() == View.VISIBLE) {
			setInfoBean.showFps = true;
		}
		settingFragment = new DeskSettingFragment(setInfoBean);

		Bundle mBundle = new Bundle();
		mBundle.putSerializable("data", connectParseBean);
		settingFragment.setArguments(mBundle);
		// SettingSendMsg carries the fragment's choices back into this activity.
		settingFragment.setClick(new SettingSendMsg());
		fragmentTransaction = fManager.beginTransaction();
		fragmentTransaction.replace(R.id.rl_drag, settingFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	//打开手柄
	private void showHandler() {
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		deskHandlerFragment = DeskHandlerFragment.newInstance(this);
		fragmentTransaction = fManager.beginTransaction();
		// add rather than replace keeps the current rl_drag contents underneath; the virtual
		// gamepad is registered at the same time.
		fragmentTransaction.add(R.id.rl_drag, deskHandlerFragment);
		fragmentTransaction.commitAllowingStateLoss();
		communicator.gamepad.virtualDeviceAdded(GAME_PAD_DEVICE_ID);
	}

	@Override
	public void closeHandler() {
		if (deskHandlerFragment != null && deskHandlerFragment.isVisible()) {
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.remove(deskHandlerFragment).commit();
		}
		// The ball returns and the virtual device is removed even when the fragment was not
		// visible.
		dragView.setVisibility(View.VISIBLE);
		communicator.gamepad.virtualDeviceRemove(GAME_PAD_DEVICE_ID);
	}

	//打开编辑手柄
	private void showEditHandler() {
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		editDeskHandlerFragment = EditDeskHandlerFragment.newInstance(this);
		fragmentTransaction = fManager.beginTransaction();
		fragmentTransaction.replace(R.id.rl_drag, editDeskHandlerFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/** 关闭 Fragment */
	@Override
	public void closeGestureFragment() {
		if (settingFragment != null && settingFragment.isVisible()) {
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.hide(settingFragment).commit();
		}
	}

	@Override
	public void editHandler(int tag) {
		// Tag 2 opens the handler editor and tag 1 replaces it with a fresh handler fragment;
		// other tags do nothing.
		if (2 == tag) {
			showEditHandler();
		} else if (1 == tag) {
			if (fManager == null) {
				fManager = getFragmentManager();
			}
			deskHandlerFragment = DeskHandlerFragment.newInstance(this);
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.replace(R.id.rl_drag, deskHandlerFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	//桌面连接成功之后,通过开关控制
	public Runnable updateInfoBar = new Runnable() {
		@Override
		public void run() {
			// Runs every second: it shows the frame rate, the bit rate in kbps, and the latency,
			// colored red above 30 ms (45 ms red, 20 ms normal). A negative latency gets a "-ms"
			// suffix.
			if (communicator != null) {
				int fbs = canvas.streamDecoder.getFrameRate();
				int bps = canvas.streamDecoder.getBitRate();
				tvFps.setText(fbs + "");
				tvMbps.setText(bps + " kbps");
				int delay = communicator.LatencyTestGet();
				if (delay >= 0) {
					tvTime.setText(delay + "ms");
					if (delay > 30) {
						tvTime.setTextColor(getResources().getColor(R.color.color_bc2323));
						tvRate.setTextColor(getResources().getColor(R.color.color_bc2323));
					} else {
						tvTime.setTextColor(getResources().getColor(R.color.color_fps));
						tvRate.setTextColor(getResources().getColor(R.color.color_fps));
					}

				} else {
					tvTime.setText(delay + "-ms");
				}
				// The fps layout is hidden while the handler or an auto-key fragment is up;
				// otherwise it is shown when asked for or when latency passes 30 ms.
				if ((deskHandlerFragment != null && deskHandlerFragment.isVisible())
						|| (autoKeyFragment != null && autoKeyFragment.isVisible())
						|| (editAutoKeyFragment != null && editAutoKeyFragment.isVisible())) {
					fpsLayout.setVisibility(View.GONE);
				} else {
					if (showFpsFlag || delay > 30) {
						fpsLayout.setVisibility(View.VISIBLE);
					} else {
						fpsLayout.setVisibility(View.GONE);
					}

				}
			}
			// Rescheduled even when communicator is null, so the loop runs until the handler is
			// cleared.
			handler.postDelayed(updateInfoBar, 1000);
		}
	};
	// 引导页
	private void showGuideFragment() {
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		// Opened after the microphone answer; closing it through closeGuide opens the settings.
		guideFragment = new DeskGuideFragment();
		guideFragment.setCloseInterface(new closeGuide());
		fragmentTransaction = fManager.beginTransaction();
		fragmentTransaction.replace(R.id.rl_drag, guideFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	//打开编辑宏
	private void showEditAutoKey() {
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		// The editor gets the keyboard area size measured on first focus.
		editAutoKeyFragment = EditAutoKeyFragment.newInstance(this, keyboardWidth, keyboardHeight);
		fragmentTransaction = fManager.beginTransaction();
		fragmentTransaction.replace(R.id.rl_drag, editAutoKeyFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	//打开自动宏
	@Override
	public void editAutoKey(int tag) {
		// Tag 2 opens the auto-key editor and tag 1 replaces it with the auto-key fragment; other
		// tags do nothing.
		if (2 == tag) {
			showEditAutoKey();
		} else if (1 == tag) {
			if (fManager == null) {
				fManager = getFragmentManager();
			}
			autoKeyFragment = AutoKeyFragment.newInstance(this);
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.replace(R.id.rl_drag, autoKeyFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	//打开自动宏
	private void showAutoKey() {
		if (fManager == null) {
			fManager = getFragmentManager();
		}
		autoKeyFragment = AutoKeyFragment.newInstance(this);
		fragmentTransaction = fManager.beginTransaction();
		// Added over the rl_drag contents, like the handler fragment.
		fragmentTransaction.add(R.id.rl_drag, autoKeyFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/** 关闭 Fragment */
	private void closeFragment(Fragment fragment) {
		// Hidden fragments stay attached but report isVisible false, so the checks elsewhere treat
		// them as closed.
		if (fragment != null && fragment.isVisible()) {
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.hide(fragment).commit();
		}
	}

	@Override
	public void closeAutoKey() {
		// Removes rather than hides, and shows the ball in every case.
		if (autoKeyFragment != null && autoKeyFragment.isVisible()) {
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.remove(autoKeyFragment).commit();
		}
		dragView.setVisibility(View.VISIBLE);
	}

	@Override
	public void updateVCode() {

	}

	class closeGuide implements ICloseGuideFragment {
		@Override
		public void closeGuide() {
			// Hides the guide, then opens the settings.
			closeFragment(guideFragment);
			showSettingFragment();
		}
	}

	/**
	 * Callbacks from DeskSettingFragment; each stores its choice in setInfoBean, so the next
	 * settings fragment starts from it.
	 */
	class SettingSendMsg implements ISettingFragmentMsg {

		// 关闭设置
		@Override
		public void closeSetting() {
			closeFragment(settingFragment);
		}

		// 显示帧率
		@Override
		public void showFps(boolean tag) {
			// The same switch also saves both vibrate preferences; the fps flag takes effect on
			// the info bar's next run.
			setInfoBean.showFps = tag;
			if (tag) {
				showFpsFlag = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (!handler.hasCallbacks(updateInfoBar)) {
						handler.post(updateInfoBar);
					}
				}
			} else {
				showFpsFlag = false;
			}
			Log.e(TAG, "VibrateTag: tag = " + tag);
			SharePerferenceUtils.getInstance().setVibrateTag(tag);
			SharePerferenceUtils.getInstance().setMKVibrateTag(tag);

		}

		// 设置工作模式
		@Override
		public void workHideDrag(boolean tag) {
			Log.e(TAG, "workHideDrag: tag = " + tag);
			// Read by workHideFloatView on every touch.
			setInfoBean.hideFloat = tag;
		}

		// 设置画质
		@Override
		public void setQuality(int quality) {
			Log.e(TAG, "workHideDrag: bir = " + quality);
			// Applied at once and kept for later reconnects.
			communicator.StreamerRestart(quality);
			setInfoBean.quality = quality;
		}

		// 设置分辨率
		@Override
		public void setResolution(int width, int height) {
			Log.e(TAG, "workHideDrag: width = " + width + " , height = " + height);
			changeVMResolution(width, height);
			// Only the width is stored in the bean.
			setInfoBean.resolution = width;
		}

		@Override
		public void disconnect() {
			// The settings close before the confirm dialog opens.
			closeFragment(settingFragment);
			DialogUtils.dismissDialog(RemoteCanvasActivity.this, disconnect);
		}
	}

	@Override
	public void changeSoftType(int type) {
		gestures.changeSoftByType(type);
	}

	/**
	 * Passes motion events from the desk handler on to the gestures.
	 */
	@Override
	public void activityHandleMove(MotionEvent ev) {
		Log.e(TAG, "activityHandleMove:  另起 ");
		gestures.onTouchEvent(ev);
	}


}
