/*
 * Runs a camera QR code scanner and turns each decoded string into an action for the screen that
 * opened it. onCreate builds the views, loads success and failure sounds and asks for camera
 * permission. onStart and onStop start and stop the camera, so scanning resumes whenever the
 * screen becomes visible again. Each result is sorted by its first nine characters into opening
 * the remote input screen, returning result code 111, 16 or 17 with an extra, or playing the
 * failure sound and scanning again. Before leaving through the back button, the back key, either
 * dialog button or the remote input path, it calls updateLoad on the static callback registered by
 * setInterFace.
 */
package com.pelviza.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.pelviza.Interface.WebViewLoadInterface;
import com.pelviza.manager.LocalActivityMgr;
import com.pelviza.manager.ToastManager;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.vegarena.R;

public class ScanActivity extends Activity implements QRCodeView.Delegate, View.OnClickListener {

    private String TAG = "ScanActivity";
    private ZXingView zXingView;
    private TextView tvBack, tvLight;
    /**
     * Identifies the camera permission request so onRequestPermissionsResult handles only its own
     * reply.
     */
    private int requestCode = 1101;
    /**
     * Tracks whether the flashlight is on; onClick flips it and then acts on the new value.
     */
    private boolean LightOpen = false;
    private MediaPlayer mPlayer;
    private MediaPlayer playerFail;
    private ImageView ivScanSuccess;
    /**
     * Static, so it is shared by all instances; setInterFace has to be called before any of the
     * exit paths run, as they call updateLoad on it directly.
     */
    public static WebViewLoadInterface updateInterface;

    /**
     * 设置扫码界面退出时通知的回调
     */
    public static void setInterFace(WebViewLoadInterface updateInter) {
        updateInterface = updateInter;
    }

    /**
     * 初始化控件
     */
    public void initView() {

        zXingView = findViewById(R.id.zxingview);
        // Makes this activity receive scan results, camera open errors and ambient brightness
        // changes.
        zXingView.setDelegate(this);

        tvBack = findViewById(R.id.tv_back);
        tvLight = findViewById(R.id.tv_light);
        ivScanSuccess = findViewById(R.id.iv_scan_success);
        //隐藏扫描框
        zXingView.hiddenScanRect();
        //图标字体设置
        Typeface typeface = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
        tvBack.setTypeface(typeface);
        tvLight.setTypeface(typeface);

        tvBack.setOnClickListener(this);
        tvLight.setOnClickListener(this);

    }

    /**
     * 装载声音库
     */
    private void InitSounds() {
        // Each player is created once and reused for every scan, and both are released in
        // onDestroy.
        mPlayer = MediaPlayer.create(this, R.raw.scan_success);
        playerFail = MediaPlayer.create(this, R.raw.scan_fail);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with stopCamera in onStop, so returning from the settings screen or another app
        // restarts the preview and spotting.
        zXingView.startCamera();
        zXingView.startSpotAndShowRect();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        zXingView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players created in InitSounds live as long as the activity, so they are released
        // here.
        zXingView.onDestroy();
        mPlayer.release();
        playerFail.release();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds as feedback on each decoded result.
        vibrator.vibrate(200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        setContentView(R.layout.activity_scan);
        initView();
        InitSounds();
        // If the permission is missing, the reply arrives in onRequestPermissionsResult, which
        // starts spotting when it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        if (requestCode == this.requestCode) {
            // An empty result array, which can occur when the request is interrupted, is treated
            // as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "onRequestPermissionsResult: 同意");
                zXingView.startSpotAndShowRect();
            } else {
                Log.e(TAG, "onRequestPermissionsResult: 拒绝");
                refuseCameraDialog();
            }
        }
    }

    /**
     * 摄像机 授权失败提示
     */
    public void refuseCameraDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip) + "\n\n");
        builder.setMessage(R.string.tip_refuse_camera);
        builder.setPositiveButton((R.string.to_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoPermission();//权限设置
                updateInterface.updateLoad();
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any existing home web view activity is finished first and a new one is started,
                // so the user lands on a fresh instance.
                LocalActivityMgr.getInstance().finishActivity(WebViewHomeActivity.class);
                startActivity(new Intent(ScanActivity.this, WebViewHomeActivity.class));
                updateInterface.updateLoad();
                finish();
            }
        });

        // The dialog cannot be dismissed by back or outside taps, so the user must pick one of the
        // two buttons, and each of them closes this screen.
        builder.setCancelable(false);
        builder.create().show();

    }


    private void gotoPermission() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", this.getPackageName());
            // Tries an explicit vendor permission-manager component first; if starting it throws,
            // for example because that component is not installed, the catch falls back to the app
            // details settings page.
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            goIntentSetting();
        }
    }

    private void goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app makes the settings page open on this app's own details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // 通过修改提示文案来展示环境是否过暗的状态
        String tipText = zXingView.getScanBoxView().getTipText();
        // The brightness hint is appended only once while dark and is cut off at its first
        // occurrence when bright; e.g. tip T becomes T plus the hint, and cutting at the hint's
        // index gives T back.
        String ambientBrightnessTip = getString(R.string.open_light);
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                tipText = tipText + ambientBrightnessTip;
                zXingView.getScanBoxView().setTipText(tipText);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                zXingView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    @Override
    public void onScanQRCodeSuccess(final String result) {
        vibrate();//震动
        Log.e(TAG, "result: " + result);
        // 长度不足的结果按无法识别处理
        String dataType = result.length() < 9 ? "" : result.substring(0, 9);
        // The checks run in order and the first prefix that contains its marker wins; only the
        // first nine characters are tested, so text later in the string never changes the branch.
        if (dataType.contains("cldmind")) {  //桌面二维码

            Log.e(TAG, "result: 扫码桌面二维码--》手柄界面");
            // The camera is stopped and the success marker shown before everything from index 8
            // onward is handed to the remote input screen as scanData.
            mPlayer.start();
            zXingView.stopCamera();
            ivScanSuccess.setVisibility(View.VISIBLE);
            Intent inputIntent = new Intent(this, RemoteInputActivity.class);
            inputIntent.putExtra("scanData", result.substring(8));
            updateInterface.updateLoad();
            startActivity(inputIntent);
            finish();
        } else if (dataType.contains("CLDTV")) { //TV 界面二维码
            Log.e(TAG, "result: CLDTV");



            /*解密二维码数据*/
            String decrypted = MaxviewerCommunicator.QRcodeDecrypt(result.substring(6));
            Log.e(TAG, "TVuuid = "+decrypted);
            // The decrypt input was everything after the first six characters; a null return is
            // handled like an unreadable code, with the failure sound, a toast and a fresh spot.
            if (decrypted == null){
                playerFail.start();
                ToastManager.showLongToast(getString(R.string.erq_failure));
                zXingView.startSpotAndShowRect();
                return;
            }
            /*连接二维码处理*/
            String[] target = decrypted.split(";");
            // The decrypted text is split on semicolons and only the first field is used; e.g.
            // "a;b" sends "a" as tvUUID, while an empty first field counts as a failure.
            if (target == null || target[0].length() == 0){
                playerFail.start();
                ToastManager.showLongToast(getString(R.string.erq_failure));
                zXingView.startSpotAndShowRect();
                return;
            }
            Intent data=new Intent();
            data.putExtra("tvUUID", target[0]);
            setResult(111, data);
            finish();

        } else if (dataType.contains("shareDesk") || dataType.contains("shareFoTV")) { //share
            Log.e(TAG, "result: share >" + result);

            Intent intentShare = new Intent();
            // The whole scanned string, prefix included, is returned unchanged for the caller to
            // parse.
            intentShare.putExtra("shareConnect", result);
            setResult(16, intentShare);
            finish();

        } else if (dataType.contains("register:")) {

            // The channel number is everything after the nine-character prefix; an empty remainder
            // counts as a failed scan.
            String channelNumber = result.substring(9);
            if (channelNumber == null || channelNumber.length() == 0){
                playerFail.start();
                ToastManager.showLongToast(getString(R.string.erq_failure));
                zXingView.startSpotAndShowRect();
                return;
            }

            Log.i(TAG, "channelNumber " + channelNumber);
            Intent channelIntent = new Intent();
            channelIntent.putExtra("channelNumber", channelNumber);
            setResult(17, channelIntent);
            finish();

        } else {
            Log.i(TAG, "result: " + result);
            // Unrecognised codes keep the screen open: failure sound, a toast, then spotting
            // restarts for another try.
            playerFail.start();
            ToastManager.showLongToast(getString(R.string.scan_cldmind_erq));
            zXingView.startSpotAndShowRect();
        }
    }

    /**
     * Closes the screen after a delay: a message whose what is 100 finishes the activity, and the
     * back paths post it 600 milliseconds after notifying the callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                finish();
            }
        }
    };


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back) {
            updateInterface.updateLoad();
            handler.sendEmptyMessageDelayed(100, 600);
        } else if (id == R.id.tv_light) {
            // The assignment flips the flag and the if tests the new value, so the first tap turns
            // the light on and the next turns it off.
            if (LightOpen = !LightOpen) {
                zXingView.openFlashlight();
                tvLight.setTextColor(getColor(R.color.light_color));
                tvLight.setText(getString(R.string.svg_light_on));
                tvLight.setBackground(getDrawable(R.drawable.shape_circle_light_bg_press));

            } else {
                zXingView.closeFlashlight();
                tvLight.setTextColor(getColor(R.color.color_white));
                tvLight.setText(getString(R.string.svg_light_off));
                tvLight.setBackground(getDrawable(R.drawable.shape_circle_light_bg));
            }


        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateInterface.updateLoad();
            handler.sendEmptyMessageDelayed(100, 600);
            // Returning true consumes the back key release, so the default handling does not close
            // the screen at once and the delayed message finishes it instead.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
