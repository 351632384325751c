/*
 * Bridges an Android screen and a native remote-desktop client: the Java side collects connection
 * settings and turns native results and requests into numbered messages on the activity's Handler.
 * init fills the settings from a ConnectParseBean, initDevice builds the input helpers, and
 * connect starts one worker thread that calls the native ClientConnect and reports how it ended.
 * The static methods read the static communicator reference and the static streamDecoder, so one
 * instance must exist, and for desktop types a decoder must be set with streamDecoderSet, before
 * connect. disconnect_request or disconnect asks the native side to stop and then waits a bounded
 * time for the worker threads.
 */
package com.pelviza.maxviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.pelviza.input.MaxviewerGamepad;
import com.pelviza.input.MaxviewerKeyboard;
import com.pelviza.input.MaxviewerPointer;
import com.pelviza.utils.StringUtils;
import com.pelviza.utils.VersionsUtils;
import com.pelviza.vegarena.R;
import com.pelviza.websocket.ConnectParseBean;

import java.nio.ByteBuffer;

public class MaxviewerCommunicator {
    private static final String TAG = "MaxviewerCommunicator";
    /**
     * Assigned by the constructor and again by connect, and read by every static method without a
     * null check, so with several instances all callbacks act on whichever instance was assigned
     * last.
     */
    public static MaxviewerCommunicator communicator;

    /**
     * Which of these exist depends on connectType in initDevice; the rest stay null, and code that
     * reads usb or gamepad must allow for that.
     */
    public MaxviewerGesturesSimple gesturesSimple;
    public MaxviewerPointer pointer;
    public MaxviewerKeyboard keyboard;
    public MaxviewerGamepad gamepad;
    public MaxviewerUsb usb;
    /**
     * init replaces a null username or password with "" and always sets domain to null.
     */
    private String username, password, domain;
    /**
     * init sets both to 0; only the desktop thread passes them to ClientConnect, while the input
     * thread passes literal zeros.
     */
    private int qos, vm_class;
    /**
     * token is sent only by the input connection; the desktop connection passes null in that
     * position.
     */
    public String vm_uuid, token;

    /**
     * init sets this to "\n"; only the desktop thread passes it on, and the input thread passes
     * its own "\n" literal.
     */
    private String usbrules = "";

    public Context context;
    private Handler activityHandler;
    /**
     * Static, so one decoder is shared by all instances; MaxviewerThread.run calls checkH265 on it
     * with no null check.
     */
    private static StreamDecoder streamDecoder;

    /**
     * init sets the requested size; a successful DecoderInit later overwrites both with the size
     * the decoder was actually initialised with.
     */
    public int remoteWidth = 0, remoteHeight = 0;
    public int refreshRate;
    public boolean adjustGeometry = false; // 是否需要调整窗口大小
    public float adjustScaleX = 1, adjustScaleY = 1; // 窗口调整比例

    public boolean sound;
    public boolean forward;
    public String forward_vm_ip;
    public boolean vrMode = false; // 标识是否是VR模式
    public boolean driverCursorCpatureEnable = false;

    public MaxviewerThread mThread = null;
    public MaxviewerInputThread inputThread = null;
    /**
     * Lets DecoderInit send message 4 only once per connection even if the decoder is initialised
     * again; init and the end of MaxviewerThread.run clear it.
     */
    private boolean connectSuccessFlag = false;

    //-----------tv and Big to small--------------
    public boolean tvMode = false;
    /**
     * Static and read only by init, and only on pads: true gives a non-TV layout, false a TV
     * layout.
     */
    public static boolean BigToSmall = false;

    //-----------------cursor mode----------------------------
    public static final int LOCAL_MOUSE = 0;
    public static final int REMOTE_MOUSE = 1;
    /**
     * Written by DecoderInit from its cursor_capture argument and by OnCursorModeUpdate;
     * cldStreamerReqShowConnectQrcode reads it to decide whether to turn capture off.
     */
    public int cursorMode = LOCAL_MOUSE;

    /**
     * Passed unchanged as the ca_cert_path argument of ClientConnect by both worker threads.
     */
    private String ca_cert_path = "/data/data/com.pelviza.vegarena/lib/libcldrc.so";

    //--- connect forward
    public String connect_ip, connect_port;

    /**
     * Parsed from bean.quality with Integer.parseInt, so a non-numeric string throws
     * NumberFormatException out of init; an empty one gives 5.
     */
    private int imageQuality;

    /**
     * Hotspot and size are stored by OnCursorUpdate before it posts message 25, so the handler
     * side can read them while the caller waits.
     */
    public int cursorHotSpotx = 0, cursorHotSpoty = 0;
    public int cursorbitmapIndex = 0;
    public Bitmap cursorbitmap1;
    public Bitmap cursorbitmap2;
    public boolean cursorbitmapSetFlag;

    /**
     * Static, unlike the other cursor fields, and holds the hide argument of the latest
     * OnCursorUpdate.
     */
    public static int cursorUpdateHideFlag;
    public int cursorUpdateW;
    public int cursorUpdateH;

    /**
     * Selects which worker thread connect starts and which helpers initDevice creates; most
     * cldStreamerReq callbacks act only for the two desktop types.
     */
    public int connectType;
    public final static int CONNECT_TYPE_DESKTOP = 0;
    public final static int CONNECT_TYPE_INPUT = 1;
    public final static int CONNECT_TYPE_SECONDARY_DESKTOP = 2;

    /**
     * Stores the context and handler but sets no connection settings, so init must run before
     * connect.
     */
    public MaxviewerCommunicator(Context context, Handler handler, int type) {
        this.context = context;
        this.activityHandler = handler;
        this.connectType = type;
        this.communicator = this;
    }

    /**
     * Desktop connection worker: run treats the return of ClientConnect as the end of the session,
     * releases cursor capture and USB, then reports the result to the handler.
     */
    class MaxviewerThread extends Thread {
        /**
         * When true the thread skips error mapping and sends only message 12, and
         * connectSuccessFlag is left unchanged on that path.
         */
        boolean autoConnect = false;
        /**
         * obtainMessage plus sendToTarget queues the text to the handler's own thread, which is
         * why run can call this from the worker thread.
         */
        private void UpdateOnScreenInfo(String info) {
            MaxviewerCommunicator.this.activityHandler.obtainMessage(11, info).sendToTarget();
        }
        public void run() {
            // Result goes to ClientConnect as hw_decode; streamDecoder must already be set or this
            // call throws NullPointerException.
            int hw_decoder = streamDecoder.checkH265();
            if (MaxviewerCommunicator.this.forward == false) {
                // A direct connection shows the target IP; a forwarded one shows the VM IP rather
                // than the forward server.
                UpdateOnScreenInfo(MaxviewerCommunicator.this.connect_ip);
                Log.i("cldmind", "connet : " + MaxviewerCommunicator.this.connect_ip + ":" + MaxviewerCommunicator.this.connect_port +
                        " q : " + MaxviewerCommunicator.this.imageQuality + " (h26+) : " + hw_decoder);
            } else {
                UpdateOnScreenInfo(MaxviewerCommunicator.this.forward_vm_ip);

                Log.i("cldmind", "forward connet : " + MaxviewerCommunicator.this.connect_ip + ":" + MaxviewerCommunicator.this.connect_port +
                        " vm " + MaxviewerCommunicator.this.forward_vm_ip + " q " + MaxviewerCommunicator.this.imageQuality);
            }
            Log.e("cldmind", "hw_decoder =  " + hw_decoder);
            Log.i("cldmind", "vm uuid " + MaxviewerCommunicator.this.vm_uuid);
            Log.e("cldmind", "MaxviewerThread ，type-connectType = "+ connectType);
            // Desktop request: sends the requested size, refresh rate, sound, USB rules and
            // quality, with multiusermode false and no private key or token.
            int ret = MaxviewerCommunicator.this.ClientConnect(MaxviewerCommunicator.this.connect_ip, MaxviewerCommunicator.this.connect_port,
                    MaxviewerCommunicator.this.username, MaxviewerCommunicator.this.password, MaxviewerCommunicator.this.domain,
                    MaxviewerCommunicator.this.ca_cert_path, null, MaxviewerCommunicator.this.sound, MaxviewerCommunicator.this.usbrules,
                    MaxviewerCommunicator.this.remoteWidth, MaxviewerCommunicator.this.remoteHeight, MaxviewerCommunicator.this.refreshRate, false,
                    MaxviewerCommunicator.this.imageQuality, MaxviewerCommunicator.this.forward, MaxviewerCommunicator.this.forward_vm_ip, hw_decoder, MaxviewerCommunicator.this.qos,
                    MaxviewerCommunicator.this.vm_class, MaxviewerCommunicator.this.vm_uuid, MaxviewerCommunicator.this.connectType, null);
            Log.i("cldmind", "ClientConnect ret : " + ret);
            // Cleanup runs after ClientConnect returns and before any reporting, so it happens on
            // every exit path below, the autoConnect one included.
            if (MaxviewerCommunicator.this.driverCursorCpatureEnable == true) {
                MaxviewerCommunicator.this.DriverCursorCpatureUninit();
            }

            if (MaxviewerCommunicator.this.usb != null) {
                MaxviewerCommunicator.this.usb.stop();
            }

            // Returns before the switch, so no error text is built and connectSuccessFlag is not
            // cleared here.
            if (autoConnect == true) {
                MaxviewerCommunicator.this.activityHandler.sendEmptyMessage(12);
                Log.i("cldmind", "autoConnect MaxviewerThread exit");
                return;
            }
            String errorInfo = null;

            // Maps the native return code to a string resource; the Java decision on reconnect or
            // error is made after the switch.
            switch (ret) {
                case 0:
                    errorInfo = null;
                    break;
                case 2:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_INVALID_SERVER);
                    break;
                case 3:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_INVALID_VERSION);
                    break;
                case 9:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_DEMO_TIMEOUT);
                    break;
                case 5:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_USER_IS_LOGIN);
                    break;
                case 6:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_ANOTHER_USER_LOGIN);
                    // Codes 6 and 8 send their own messages (7 and 6) and return at once, skipping
                    // the dispatch below and the reset of connectSuccessFlag.
                    MaxviewerCommunicator.this.activityHandler.obtainMessage(7, errorInfo).sendToTarget();
                    Log.i("cldmind", "MaxviewerThread exit");
                    return;
                case 8:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_USER_LOGOUT);
                    MaxviewerCommunicator.this.activityHandler.obtainMessage(6, errorInfo).sendToTarget();
                    Log.i("cldmind", "MaxviewerThread exit");
                    return;
                case 1:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_EXCEPTION);
                    break;
                case 4:
                    errorInfo = null;
                    // Code 4 carries no text; the four auth getters are only logged, joined with
                    // "-".
                    Log.e("cldmind", "cld auth errorcode : " + MaxviewerCommunicator.this.CldAuthResultGet()
                            + "-" + MaxviewerCommunicator.this.CldAuthSessionStateGet()
                            + "-" + MaxviewerCommunicator.this.CldAuthErrorTypeGet()
                            + "-" + MaxviewerCommunicator.this.CldAuthErrorCodeGet());
                    break;
                default:
                    errorInfo = MaxviewerCommunicator.this.context.getString(R.string.CLD_ERROR_EXCEPTION);
                    break;
            }

            // Codes 0, 1, 2 and 4 send message 9 with no text; any other code sends message 5 with
            // the mapped text. For example, ret 3 sends the invalid-version string in message 5,
            // while ret 2 builds the invalid-server string but discards it because message 9
            // carries no object.
            if (ret == 0 || ret == 1 || ret == 2 || ret == 4) {
                Log.i("cldmind", "MaxviewerThread send RECONNECT");
                MaxviewerCommunicator.this.activityHandler.sendEmptyMessage(9);
            } else {
                MaxviewerCommunicator.this.activityHandler.obtainMessage(5, errorInfo).sendToTarget();
            }
            // Cleared so that the next connection's first DecoderInit sends message 4 again.
            MaxviewerCommunicator.this.connectSuccessFlag = false;

            Log.i("cldmind", "MaxviewerThread exit");
        }
    }

    /**
     * Input-only connection: no video, sound or USB, so size, refresh rate, quality and hw_decode
     * are all 0, and only this connection sends the token.
     */
    class MaxviewerInputThread extends Thread {
        public void run() {
            Log.i("cldmind", "MaxviewerInputThread start");
            if (MaxviewerCommunicator.this.forward == false) {
                Log.i("cldmind", "connet :" + MaxviewerCommunicator.this.connect_ip + ":" + MaxviewerCommunicator.this.connect_port + " uuid :" + MaxviewerCommunicator.this.vm_uuid);
            } else {
                Log.i("cldmind", "forward connet :" + MaxviewerCommunicator.this.connect_ip + ":" + MaxviewerCommunicator.this.connect_port +
                        " vm " + MaxviewerCommunicator.this.forward_vm_ip + " uuid :" + MaxviewerCommunicator.this.vm_uuid);
            }
            Log.e("cldmind", "MaxviewerInputThread，type-connectType = 1");

            int ret = MaxviewerCommunicator.this.ClientConnect(MaxviewerCommunicator.this.connect_ip, MaxviewerCommunicator.this.connect_port,
                    MaxviewerCommunicator.this.username, MaxviewerCommunicator.this.password, MaxviewerCommunicator.this.domain,
                    MaxviewerCommunicator.this.ca_cert_path, null, false, "\n", 0, 0, 0, false, 0, MaxviewerCommunicator.this.forward,
                    MaxviewerCommunicator.this.forward_vm_ip, 0, 0, 0, MaxviewerCommunicator.this.vm_uuid, CONNECT_TYPE_INPUT,
                    MaxviewerCommunicator.this.token);
            Log.i("cldmind", "ClientConnect ret : " + ret);

            // The reverse of the desktop rule for code 4: ret 4 sends message 5 with no text, and
            // any other code, 0 included, sends message 9.
            if (ret != 4) {
                MaxviewerCommunicator.this.activityHandler.sendEmptyMessage(9);
            } else {
                MaxviewerCommunicator.this.activityHandler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * bean must not be null. A VR device always gets TV mode; a pad gets it unless BigToSmall is
     * set; any other device never does.
     */
    public void init(ConnectParseBean bean) {

        if (Utils.isVR(context)) {
            vrMode = true;
            tvMode = true;
        } else if (Utils.isPad(context)) {
            vrMode = false;
            if (BigToSmall) // big to small mode
                tvMode = false;
            else
                tvMode = true;
        } else {
            vrMode = false;
            tvMode = false;
        }

        // Non-TV picks a 4:3 or 16:9 request: a 4:3 phone asks for 1600x1200, other phones
        // 1600x900; TV mode always asks for 1920x1080.
        if (tvMode == false) {
            if (Utils.isAspectRatio4to3(context)) {
                remoteWidth = 1600;
                remoteHeight = 1200;

            } else {
                remoteWidth = 1600;
                remoteHeight = 900;
            }

        } else {
            remoteWidth = 1920;
            remoteHeight = 1080;

        }
        refreshRate = 60;
        Log.i(TAG, "tvMode " + tvMode);
        Log.i(TAG, "vrMode " + vrMode);
        Log.i(TAG, "bigToSmall " + BigToSmall);
        Log.i(TAG, "screen size " + remoteWidth + "*" + remoteHeight + "@" + refreshRate);
        this.sound = true;
        // An empty forwardAddress means direct connection to bean.ip; otherwise bean.ip becomes
        // the VM address reached through the forward server.
        if (StringUtils.isEmpty(bean.forwardAddress)) {
            this.forward = false;
            this.forward_vm_ip = "";
            this.connect_ip = bean.ip;
            this.connect_port = "5701";
        } else {
            this.forward = true;
            this.forward_vm_ip = bean.ip;
            this.connect_ip = bean.forwardAddress;
            this.connect_port = bean.forwardPort;
            Log.e(TAG, " 开启转发，ip - " + this.forward_vm_ip);
            Log.e(TAG, "开启转发，端口 " + this.connect_port);
        }
        this.username = bean.username;
        if (this.username == null) {
            this.username = "";
        }
        this.password = bean.password;
        if (this.password == null) {
            this.password = "";
        }
        this.domain = null;
        this.usbrules = "\n";
        if (StringUtils.isEmpty(bean.quality)) {
            imageQuality = 5;
        } else {
            imageQuality = Integer.parseInt(bean.quality);
        }
        this.qos = 0;
        this.vm_class = 0;
        this.vm_uuid = bean.uuid;
        connectSuccessFlag = false;
    }

    /**
     * Resets the static reference to this instance, then starts a new thread on every call; a
     * thread from an earlier call is no longer referenced, so disconnect waits only for the latest
     * one.
     */
    public void connect() {
        communicator = this;
        if (connectType == CONNECT_TYPE_DESKTOP || connectType == CONNECT_TYPE_SECONDARY_DESKTOP) { // desktop view
            mThread = new MaxviewerThread();
            mThread.start();
        } else { //for input device connect
            inputThread = new MaxviewerInputThread();
            inputThread.start();
        }
    }

    /**
     * Helpers receive the static communicator, which is this instance only if it was the last one
     * constructed or connected.
     */
    public void initDevice() {

        if (connectType == CONNECT_TYPE_DESKTOP || connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            pointer = new MaxviewerPointer(communicator);
            keyboard = new MaxviewerKeyboard(communicator);
            gamepad = new MaxviewerGamepad(communicator);
            gamepad.inputDeviceMonitorStart();
            // USB is skipped in VR mode, which is why MaxviewerThread.run checks usb for null
            // before stopping it.
            if (vrMode == false) {
                usb = new MaxviewerUsb(communicator);
            }
        } else if (connectType == CONNECT_TYPE_INPUT) {
            gesturesSimple = new MaxviewerGesturesSimple(communicator);
            gamepad = new MaxviewerGamepad(communicator);
            gamepad.inputDeviceMonitorStart();
        }
    }

    /**
     * Stops only the gamepad monitor; the other helpers are left as they are.
     */
    public void uninitDevice() {
        if (gamepad != null) {
            gamepad.inputDeviceMonitorStop();
        }
    }

    /**
     * Requests a stop through the native side, then waits up to 3 seconds for each worker thread;
     * an interrupt ends the wait silently, so this can return while a thread still runs.
     */
    public void disconnect_request() {
        Log.e("MaxviewerCommunicator", "disconnect request start");
        ClientDisconnectRequest();
        try {
            if (mThread != null) {
                mThread.join(3000);
            }

            if (inputThread != null) {
                inputThread.join(3000);
            }
        } catch (InterruptedException ignored) {
        }
        Log.e("MaxviewerCommunicator", "disconnect request end");
    }

    /**
     * Same wait pattern as disconnect_request, but it calls ClientDisconnect instead of
     * ClientDisconnectRequest.
     */
    public void disconnect() {
        Log.e("MaxviewerCommunicator", "ui disconnect start");
        ClientDisconnect();
        try {
            if (mThread != null) {
                mThread.join(3000);
            }

            if (inputThread != null) {
                inputThread.join(3000);
            }
        } catch (InterruptedException ignored) {
        }
        Log.e("MaxviewerCommunicator", "ui disconnect end");
    }

    private static void DecoderRequestUpdate() {
    }

    public void setConnectType(int type) {
        connectType = type;
    }

    /**
     * Tries streamDecoder.init up to three times and stops at the first 0. Example: a nonzero
     * return on attempt 0 and 0 on attempt 1 means two calls, then the size is stored, message 34
     * is sent, the cursor mode is set and message 4 is sent if not yet sent. With no decoder, or
     * three failures, nothing is changed and no message is sent.
     */
    public static void DecoderInit(int width, int height, int mediaFormat, int numBuffers, int cursor_capture) {
        Log.e("MaxviewerCommunicator", "DecoderInit: cursor_capture = " + cursor_capture);
        if (streamDecoder != null) {
            for (int i = 0; i < 3; i++) {
                Log.i("cldmind", "DecoderInit init " + i);
                int ret = streamDecoder.init(width, height, mediaFormat, numBuffers, MaxviewerCommunicator.communicator.context);
                if (ret == 0) {
                    MaxviewerCommunicator.communicator.remoteWidth = width;
                    MaxviewerCommunicator.communicator.remoteHeight = height;
                    MaxviewerCommunicator.communicator.activityHandler.sendEmptyMessage(34);
                    Log.i("cldmind", "cursor capture " + cursor_capture);
                    // cursor_capture 0 selects local mouse; any other value selects remote mouse.
                    if (cursor_capture == 0) {
                        MaxviewerCommunicator.communicator.cursorMode = LOCAL_MOUSE;
                    } else { //1 : remote mouse mode
                        MaxviewerCommunicator.communicator.cursorMode = REMOTE_MOUSE;
                    }
                    if (MaxviewerCommunicator.communicator.connectSuccessFlag == false) {
                        Log.e("MaxviewerCommunicator", "DecoderInit send CONNECT_SUCCESS");
                        MaxviewerCommunicator.communicator.connectSuccessFlag = true;
                        MaxviewerCommunicator.communicator.activityHandler.sendEmptyMessage(4);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Only logs when no decoder is set; nothing else is reset.
     */
    public static void DecoderUninit() {
        Log.e("cldmind", "DecoderUninit");
        if (streamDecoder != null) {
            streamDecoder.uninit();
        } else {
            Log.e("cldmind", "streamDecoder is null");
        }
    }

    public static void RenderStreamFrame(StreamDecodeFrame frame) {
    }

    public void streamDecoderSet(StreamDecoder decoder) {
        MaxviewerCommunicator.streamDecoder = decoder;
    }

    /**
     * Returns null when no decoder is set, so callers must allow for a null buffer.
     */
    public static ByteBuffer DecoderGetInputBuffer(int index) {
        if (streamDecoder != null) {
            return streamDecoder.getInputBuffer(index);
        } else {
            return null;
        }
    }

    public static void DecoderQueueInputBuffer(int index) {
        if (streamDecoder != null) {
            streamDecoder.queueInputBuffer(index);
        }
    }

    /**
     * Stores the new cursor data, posts message 25, then blocks on the communicator's monitor; the
     * handler side must call notify on that same object after reading the fields, or the calling
     * thread stays blocked until interrupted. image_size is not stored.
     */
    private static void OnCursorUpdate(int cursor_hotspot_x, int cursor_hotspot_y, int width,
                                       int height, int hide, int image_size) {
        communicator.cursorHotSpotx = cursor_hotspot_x;
        communicator.cursorHotSpoty = cursor_hotspot_y;
        communicator.cursorUpdateW = width;
        communicator.cursorUpdateH = height;
        cursorUpdateHideFlag = hide;
        synchronized (communicator) {
            try {
                communicator.activityHandler.sendEmptyMessage(25);
                communicator.wait();
            } catch (InterruptedException ignored) {

            }
        }
    }

    /**
     * Any mode other than 0 counts as remote; message 29 is sent in both cases.
     */
    private static void OnCursorModeUpdate(int mode) {
        if (mode == LOCAL_MOUSE) { //0, local mouse mode
            communicator.cursorMode = LOCAL_MOUSE;
        } else { //1 : remote mouse mode
            communicator.cursorMode = REMOTE_MOUSE;
        }
        communicator.activityHandler.sendEmptyMessage(29);
    }

    /**
     * Passes part of the report to the gamepad helper; gamepad must already exist, which
     * initDevice ensures for both connection types.
     */
    private static void GamepadNotification(int left_rumble, int right_rumble, int left_trigger, int right_trigger, int num, int led_index) {
        communicator.gamepad.notification(left_rumble, left_trigger, right_rumble);
    }

    /**
     * flag 0 sends message 27; any other value sends 26 and, in remote mouse mode when
     * VersionsUtils.ApiGreaterEight is true, turns native cursor capture off. cursorMode itself is
     * not changed here.
     */
    public static void cldStreamerReqShowConnectQrcode(int flag) {
        //only for desktop, receive qrcode flag
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            if (flag == 0) {//close qrcode window
                communicator.activityHandler.sendEmptyMessage(27);
            } else {
                communicator.activityHandler.sendEmptyMessage(26);
                if (communicator.cursorMode == REMOTE_MOUSE  && VersionsUtils.ApiGreaterEight()) { //if remote mouse mode, force turn to local mode
                    communicator.StreamerCursorCapture(0);
                }
            }
        }
    }

    /**
     * Sends the same message 7 and text as MaxviewerThread does for return code 6.
     */
    public static void cldStreamerReqAnotherUserLogin() {

        Log.e(TAG, "cldStreamerReqAnotherUserLogin: " );
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            String errorInfo = communicator.context.getString(R.string.CLD_ERROR_ANOTHER_USER_LOGIN);
            communicator.activityHandler.obtainMessage(7, errorInfo).sendToTarget();
        }
    }

    /**
     * Sends the same message 6 and text as MaxviewerThread does for return code 8.
     */
    public static void cldStreamerReqLogoff() {
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {

            String errorInfo = communicator.context.getString(R.string.CLD_ERROR_USER_LOGOUT);
            communicator.activityHandler.obtainMessage(6, errorInfo).sendToTarget();
        }
    }

    /**
     * Starts an activity by action name only, so it fails with ActivityNotFoundException if no
     * activity handles it.
     */
    public static void cldStreamerReqMouseSet() {
        //show pointer speed dialog
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            Intent intent = new Intent("com.android.intent.action.SHOW_POINTERSPEED_DIALOG");
            communicator.context.startActivity(intent);
        }
    }

    /**
     * Unlike the cldStreamerReq callbacks with a type check, this and the three methods below post
     * their message for every connection type.
     */
    private static void InputConnect() {

        communicator.activityHandler.sendEmptyMessage(22);
    }

    public static void cldStreamerReqMainClientDisconnect() {
        Log.e("cldmind", "cldStreamerReqMainClientDisconnect");

        communicator.activityHandler.sendEmptyMessage(30);
    }

    public static void cldStreamerReqSecondaryClientCconnect() {
        Log.e("cldmind", "cldStreamerReqSecondaryClientCconnect");

        communicator.activityHandler.sendEmptyMessage(31);
    }

    public static void cldStreamerReqSecondaryClientDisconnect() {
        Log.e("cldmind", "cldStreamerReqSecondaryClientDisconnect");

        communicator.activityHandler.sendEmptyMessage(32);
    }

    /**
     * Sends message 12, the same one the desktop thread sends on its autoConnect exit.
     */
    public static void cldStreamerReqDisconnect() {
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            communicator.activityHandler.sendEmptyMessage(12);

            Log.e(TAG, "cldStreamerReqDisconnect: ");
        }
    }

    public static void cldStreamerReqAppRun() {
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            communicator.activityHandler.sendEmptyMessage(14);
        }
    }

    public static void cldStreamerReqAppRunOver() {
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            communicator.activityHandler.sendEmptyMessage(15);
        }
    }

    /**
     * Only 1 sends message 17; every other value sends 16.
     */
    public static void cldStreamerReqAppFullScreen(int full_screen) {
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            if (full_screen == 1) {
                communicator.activityHandler.sendEmptyMessage(17);
            } else {
                communicator.activityHandler.sendEmptyMessage(16);
            }
        }
    }

    /**
     * 0 sends message 24; any other value sends 23.
     */
    public static void cldStreamerReqShowInfo(int flag) {
        if (communicator.connectType == CONNECT_TYPE_DESKTOP || communicator.connectType == CONNECT_TYPE_SECONDARY_DESKTOP) {
            if (flag == 0) {//close stream info window
                communicator.activityHandler.sendEmptyMessage(24);
            } else {
                communicator.activityHandler.sendEmptyMessage(23);
            }
        }
    }

    /**
     * Only logs the volume; no state changes.
     */
    public static void handlePlaybackVolumeChanged(int volume) {
        Log.e("cldmind", "set volume " + volume);
    }

    /**
     * Delegates cursor placement to Utils with the stored context.
     */
    private static void OnCursorPosSet(int x, int y) {
        Utils.CldSetCursorPos(communicator.context, x, y);
    }

    /**
     * Native methods throw UnsatisfiedLinkError if called before their library is loaded.
     */
    public native void UpdateCursorBitmap(Bitmap bitmap, int width, int height, int bitmapWidth, int bitmapHeight);

    /*
     * public regular method
     */
    public static native String QRcodeEncrypt(String value);

    public static native String QRcodeDecrypt(String value);

    public static native void RenderStreamInit();

    public static native void RenderStreamUninit();

    public static native void RenderStream();

    public static native String RemoteDesktopQRcodeGet();

    /**
     * Blocking call used by both worker threads; its int result is the code the threads map to
     * handler messages.
     */
    public native int ClientConnect(String address, String port, String username, String password, String domain,
                                    String ca_cert_path, String private_key_path, boolean sound, String usbrules, int width, int height, int refreshRate,
                                    boolean multiusermode, int quality, boolean forward, String forward_vm_ip, int hw_decode, int qos, int vm_class, String vm_uuid,
                                    int type, String token);

    /**
     * Called by disconnect_request; ClientDisconnect below is the one disconnect uses.
     */
    public native void ClientDisconnectRequest();

    public native void ClientDisconnect();

    public native void AppRun(String appname);

    public native void AppSwitch();

    public native int MouseRelativeEvent(int buttonflags, int dx, int dy);

    public native int MouseAbsoluteEvent(int buttonflags, int absx, int absy);

    public native void KeyEvent(boolean down, int keycode, boolean ctrl, boolean alt, boolean shift);

    public native void MonitorConfigUpdate(int monitor_id, int configuration_id);

    public native void StreamerRestart(int at_once_flag);

    public native void StreamerShowUI();

    public native void StreamerShowQRcode();

    /**
     * Called with 0 by cldStreamerReqShowConnectQrcode to leave remote mouse mode.
     */
    public native void StreamerCursorCapture(int enable);

    public native int LatencyTestGet();

    public native void LatencyTestStart();

    public native void LatencyTestStop();

    public native int DriverCursorCpatureCheck();

    public native void DriverCursorCpatureInit();

    /**
     * Called by MaxviewerThread after ClientConnect returns, only when driverCursorCpatureEnable
     * is true.
     */
    public native void DriverCursorCpatureUninit();

    public native void DriverCursorCpatureStart();

    public native void DriverCursorCpatureStop();

    /**
     * Read together with the three getters below only for logging when ClientConnect returns 4.
     */
    public native int CldAuthResultGet();

    public native int CldAuthSessionStateGet();

    public native int CldAuthErrorTypeGet();

    public native int CldAuthErrorCodeGet();

    public native void GamepadAdd(int deviceNumber, int index, int type);

    public native void GamepadRemove(int deviceNumber);

    public native void GamepadXbox360(int deviceNumber, int buttonbits, int lx, int ly, int rx, int ry, int lt, int rt);

    public native void GamepadDS4(int deviceNumber, int buttonbits, int lx, int ly, int rx, int ry, int lt, int rt, int touch_event);

    public native void StreamerSetUserUuid(String uuid);

    public native void StreamerSetDisplayClientUuid(String uuid);

}
