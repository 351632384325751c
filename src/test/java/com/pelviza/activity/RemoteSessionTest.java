/*
 * Drives RemoteCanvasActivity through whole remote sessions under Robolectric and checks three
 * things: the calls ShadowMaxviewerCommunicator records, the messages the cloud-auth server on a
 * local port receives, and what the screen shows. One server is launched on a free port before any
 * test, and constants.Cldauth_Server_Url is pointed at it until the class ends. Before each test,
 * the communicator shadow is reset, an H.264 decoder that counts its input is registered, and the
 * cloud-auth holder is linked and registered. Waits on other threads use until(), which spins the
 * main looper against a wall-clock deadline. Timed behaviour such as retry delays and report
 * intervals is advanced with idle(), which moves Robolectric's clock without waiting.
 */
package com.pelviza.activity;

import static com.pelviza.stubs.ShadowMaxviewerCommunicator.callback;
import static com.pelviza.stubs.ShadowMaxviewerCommunicator.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelviza.bean.DeskReportBean;
import com.pelviza.cldauth.CldauthHolder;
import com.pelviza.fragment.DeskGuideFragment;
import com.pelviza.fragment.DeskSettingFragment;
import com.pelviza.fragment.ShareFragment;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.maxviewer.MaxviewerUsb;
import com.pelviza.stubs.CldauthServerStub;
import com.pelviza.stubs.ShadowMaxviewerCommunicator;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.utils.constants;
import com.pelviza.vegarena.R;
import com.pelviza.websocket.ConnectParseBean;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The remote session of RemoteCanvasActivity against the native library and cloud-auth stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {
    /**
     * Shared by every test, since it is launched once in up() and stopped once in down().
     */
    static CldauthServerStub server;
    /**
     * Read at class load, before up() overwrites the constant, so down() can put the configured
     * URL back for later test classes.
     */
    static final String URL = constants.Cldauth_Server_Url;
    ActivityController<RemoteCanvasActivity> ctl;
    RemoteCanvasActivity a;
    Dialog pd;
    /**
     * Running total of the bytes handed to the decoder as input; tests use fed > 0 to know frames
     * reached it.
     */
    final AtomicInteger fed = new AtomicInteger();

    @BeforeClass
    public static void up() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the try
        // block so the server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = CldauthServerStub.launch(port);
        // From here on, every cloud-auth connect in this class goes to the local server.
        constants.Cldauth_Server_Url = "ws://127.0.0.1:" + port;
    }

    @AfterClass
    public static void down() throws Exception {
        // Waits up to 1000 ms for the server to stop, then restores the URL captured at class
        // load.
        server.stop(1000);
        constants.Cldauth_Server_Url = URL;
    }

    @Before
    public void setUp() {
        // Clears whatever a previous test recorded or queued on the communicator shadow before
        // this test's session starts.
        ShadowMaxviewerCommunicator.reset();
        // Input and output buffers of 65536 bytes (1 << 16); each input buffer is copied straight
        // to output after its remaining byte count is added to fed.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            fed.addAndGet(in.remaining());
            out.put(in);
        }));
        link();
    }

    /** As the home page does: the cloud-auth link opens and registers. */
    void link() {
        // Called again after a test closes the server-side sockets, because the session needs a
        // live registered link.
        CldauthHolder.CldauthGet().connect();
        // The matching uuid shows registration finished, not just that the socket opened; a
        // leftover second connection would also keep the wait going.
        until(() -> server.getConnections().size() == 1 && server.lastUuid != null
                && server.lastUuid.equals(CldauthHolder.CldauthGet().registerParameter.uuid));
        // Drops the registration traffic so later await calls only see what the test itself
        // caused.
        server.received.clear();
    }

    @After
    public void end() {
        // The activity is torn down before the shadow is reset, so the next test starts with no
        // recorded calls.
        close();
        ShadowMaxviewerCommunicator.reset();
    }

    void close() {
        // Only an activity that is not yet destroyed is driven through pause, stop and destroy; a
        // or ctl may still be null if no test started a session.
        if (a != null && !a.isDestroyed()) ctl.pause().stop().destroy();
    }

    void until(BooleanSupplier ok) {
        // The deadline is 8000 ms of wall-clock time, not looper time, because the awaited work
        // can happen on other threads such as the WebSocket server's.
        long end = System.currentTimeMillis() + 8000;
        while (!ok.getAsBoolean()) {
            // Fails with "timed out" once the deadline passes rather than hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-looper work that other threads posted, then sleeps 5 ms so those
            // threads can progress.
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One last idle runs whatever was posted alongside the change that satisfied the
        // condition.
        ShadowLooper.idleMainLooper();
    }

    static void idle(long ms) {
        // Moves the paused looper's clock forward and runs everything due. For example, idle(4900)
        // followed by idle(100) brackets a 5000 ms delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int count(String name) {
        return calls(name).size();
    }

    /**
     * Argument arg of the most recent call with that name. With no call recorded, c.size() - 1 is
     * -1 and get throws IndexOutOfBoundsException.
     */
    static Object last(String name, int arg) {
        List<ShadowMaxviewerCommunicator.Call> c = calls(name);
        return c.get(c.size() - 1).args().get(arg);
    }

    /** As the home page's connect() does, then the host makes the display surface. */
    void start() {
        ConnectParseBean b = new ConnectParseBean();
        // These values are checked later against the first ClientConnect call, the
        // StreamerSetUserUuid call and the desktop.connected params.
        b.ip = "127.0.0.5"; b.uuid = "vm-1"; b.userId = "u-1"; b.username = "me";
        start(new Intent(RuntimeEnvironment.getApplication(), RemoteCanvasActivity.class)
                .putExtra("parameter", b).putExtra("ShareConnect", false));
    }

    void start(Intent i) {
        // Tears down any session the test already ran, so only one activity is live at a time.
        close();
        // setup() runs create through resume; window focus is granted afterwards, as a window
        // gaining focus would receive it.
        ctl = Robolectric.buildActivity(RemoteCanvasActivity.class, i).setup().windowFocusChanged(true);
        a = ctl.get();
        // The latest dialog right after setup is kept as pd; tests read pd.isShowing() to see
        // whether a connect or retry is in progress.
        pd = ShadowDialog.getLatestDialog();
        // The canvas FrameLayout's first child is the display SurfaceView.
        SurfaceView sv = (SurfaceView) ((FrameLayout) a.findViewById(R.id.FrameLayout_canvas)).getChildAt(0);
        // Robolectric never creates a real surface, so each callback registered on the fake holder
        // is told by hand that one was created.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(sv.getHolder());
    }

    void connect() {
        // Counting before start() lets the wait work even when an earlier session in the same test
        // has already restarted the streamer.
        int n = count("StreamerRestart");
        start();
        until(() -> count("StreamerRestart") > n);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted before the test looks at the result.
        ShadowLooper.idleMainLooper();
    }

    AlertDialog alert(int message) {
        // The expected text is resolved once; the poll continues while no alert is showing or the
        // latest one carries different text.
        String text = a.getString(message);
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void ok(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    android.app.Fragment top() {
        // The tests find ShareFragment, DeskGuideFragment and DeskSettingFragment in this
        // container.
        return a.getFragmentManager().findFragmentById(R.id.rl_drag);
    }

    @Test
    public void connectStartsStreamReportAndInfoBar() throws Exception {
        connect();
        // Pausing and resuming the connected screen before the later checks, which then show that
        // streaming and reporting carry on.
        ctl.pause().resume();
        // Host, port 5701, user name, and a 1600 by 900 size, which also appears in the toast and
        // in the report's s field.
        assertEquals(List.of("127.0.0.5", "5701", "me", 1600, 900), calls("ClientConnect").get(0).args().subList(0, 5));
        assertEquals(List.of(2000), calls("StreamerRestart").get(0).args());
        assertFalse(pd.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.iv_connect_bg).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.item_drag).getVisibility());
        assertEquals("1600x900", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("u-1"), calls("StreamerSetUserUuid").get(0).args());
        // The display client uuid must be the one the cloud-auth server last registered.
        assertEquals(server.lastUuid, last("StreamerSetDisplayClientUuid", 0));
        assertTrue(server.await("desktop.connected", 3000).params().contains("\"vm-1\""));
        // Waits for more than 15 frames sent and some bytes fed to the decoder, so the report has
        // data to count.
        until(() -> ShadowMaxviewerCommunicator.framesSent() > 15 && fed.get() > 0);
        server.received.clear();
        // No client.report is sent within 29900 ms of looper time. After a key press, more frames
        // and another 100 ms (30000 ms in all), one arrives.
        idle(29900);
        assertNull(server.await("client.report", 200));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        int n = ShadowMaxviewerCommunicator.framesSent();
        until(() -> ShadowMaxviewerCommunicator.framesSent() > n + 5);
        idle(100);
        // The report's params are JSON in the shape of DeskReportBean.
        DeskReportBean r = new Gson().fromJson(server.await("client.report", 3000).params(), DeskReportBean.class);
        assertTrue(Integer.parseInt(r.f) > 0 && Integer.parseInt(r.b) > 0);
        assertEquals("1600*900", r.s);
        assertEquals("H264", r.m);
        assertTrue(Integer.parseInt(r.l) >= 0);
        // The decoder can never have received more bytes than the communicator sent.
        assertTrue(fed.get() <= ShadowMaxviewerCommunicator.bytesSent());
        assertTrue(Integer.parseInt(((TextView) a.findViewById(R.id.info_frame_rate)).getText().toString()) > 0);
        // The info bar shows a positive frame rate, and its resolution field ends in " kbps".
        assertTrue(((TextView) a.findViewById(R.id.info_display_resolution)).getText().toString().endsWith(" kbps"));
    }

    @Test
    public void sharedSessionFromTheHomePageSkipsUserBindingAndPickers() throws Exception {
        // The real home page is built, and the object its WebView registered under the JavaScript
        // name android is fetched.
        WebViewHomeActivity home = Robolectric.buildActivity(WebViewHomeActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method share = bridge.getClass().getMethod("shareConnect", String.class);
        // setAccessible lets the test invoke the method even if the bridge's class is not
        // accessible from this package.
        share.setAccessible(true);
        // The share JSON carries only ip, uuid and userId.
        share.invoke(bridge, "{\"ip\":\"127.0.0.5\",\"uuid\":\"vm-1\",\"userId\":\"u-1\"}");
        ShadowLooper.idleMainLooper();
        // The intent the home page started becomes this session's launch intent.
        start(shadowOf(home).getNextStartedActivity());
        until(() -> count("StreamerRestart") == 1 && ShadowMaxviewerCommunicator.framesSent() > 5 && fed.get() > 0);
        assertEquals("127.0.0.5", calls("ClientConnect").get(0).args().get(0));
        // The tenth ClientConnect argument carries the desktop uuid from the shared JSON.
        assertEquals("vm-1", calls("ClientConnect").get(0).args().get(9));
        assertEquals(server.lastUuid, last("StreamerSetDisplayClientUuid", 0));
        // A shared session never sets a user uuid.
        assertEquals(0, count("StreamerSetUserUuid"));
        click(R.id.rl_quality_child);
        // After rl_quality_child is clicked, the rl_huazhi panel stays gone.
        assertEquals(View.GONE, a.findViewById(R.id.rl_huazhi).getVisibility());
        close();
        // Neither desktop.connected nor desktop.disconnect reaches the server; each await returns
        // null after 300 ms.
        assertNull(server.await("desktop.connected", 300));
        assertNull(server.await("desktop.disconnect", 300));
    }

    @Test
    public void droppedLinkRetriesThreeTimesFiveSecondsApartAndSuccessResetsTheCount() {
        connect();
        ShadowMaxviewerCommunicator.dropLink(0);
        // The test waits until the handler holds a message with what 3, while the progress dialog
        // shows.
        until(() -> a.handler.hasMessages(3));
        assertTrue(pd.isShowing());
        ctl.pause().resume();
        // At 4900 ms there is still only the first ClientConnect. The 100 ms that complete 5000 ms
        // bring the reconnect, and StreamerRestart reaches 2.
        idle(4900);
        assertEquals(1, count("ClientConnect"));
        idle(100);
        until(() -> count("StreamerRestart") == 2);
        assertFalse(pd.isShowing());
        // The successful reconnect has reset the retry count, so this drop again allows three
        // retries.
        ShadowMaxviewerCommunicator.dropLink(2);
        // Each round waits for the queued retry, makes the next connect refuse with 1, 4 or 0,
        // then advances 5000 ms. This gives ClientConnect calls 3, 4 and 5 before the error alert.
        for (int code : new int[]{1, 4, 0}) {
            until(() -> a.handler.hasMessages(3));
            ShadowMaxviewerCommunicator.refuseNext(code);
            idle(5000);
        }
        // Confirming the error alert is what finishes the screen.
        ok(alert(R.string.error_connect), AlertDialog.BUTTON_POSITIVE);
        assertEquals(5, count("ClientConnect"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void codesThreeFiveNineStopWithoutRetryAndSixEightEndTheScreen() {
        // Each of these refusals gets a single attempt: 6000 ms, past the 5000 ms retry delay,
        // pass with ClientConnect still at 1 and the screen open.
        for (int code : new int[]{3, 5, 9}) {
            ShadowMaxviewerCommunicator.refuseNext(code);
            start();
            until(() -> count("ClientConnect") == 1 && !pd.isShowing());
            idle(6000);
            assertEquals(1, count("ClientConnect"));
            assertFalse(a.isFinishing());
            // end() inside the loop destroys the activity and resets the shadow between codes; the
            // @After call then skips the already destroyed activity.
            end();
        }
        // Each pair holds a refuse code and the message id of the notice it should raise.
        int[][] notices = {{6, R.string.CLD_ERROR_ANOTHER_USER_LOGIN}, {8, R.string.CLD_ERROR_USER_LOGOUT}};
        for (int[] n : notices) {
            ShadowMaxviewerCommunicator.refuseNext(n[0]);
            start();
            AlertDialog d = alert(n[1]);
            assertEquals(a.getString(R.string.info_notice), shadowOf(d).getTitle().toString());
            // The session is disconnected once before the user confirms the notice.
            assertEquals(1, count("ClientDisconnect"));
            ok(d, AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
            end();
        }
    }

    @Test
    public void disconnectFromBallSettingsAndCloudAuthLink() throws Exception {
        connect();
        click(R.id.ll_disconnect);
        // The negative button keeps the session running.
        ok(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowMaxviewerCommunicator.sessionRunning());
        click(R.id.ll_disconnect);
        ok(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> a.isFinishing());
        assertFalse(ShadowMaxviewerCommunicator.sessionRunning());
        // The disconnect message sent to the server names the desktop uuid.
        assertTrue(server.await("desktop.disconnect", 3000).params().contains("\"vm-1\""));

        connect();
        click(R.id.ll_set);
        // Second path: the disconnect entry inside the settings panel.
        top().getView().findViewById(R.id.rl_disconnect_setting).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> a.isFinishing());
        assertFalse(ShadowMaxviewerCommunicator.sessionRunning());

        connect();
        // Closing the link from the server side ends a running session and finishes the screen.
        for (WebSocket c : server.getConnections()) c.close();
        until(() -> a.isFinishing());
        assertFalse(ShadowMaxviewerCommunicator.sessionRunning());

        // The server closed the previous link, so a new one is registered before the next session.
        link();
        // Code 3 leaves the screen open with no session. A link drop then disconnects, and the
        // screen finishes 2000 ms later: still open at 1900 ms, finishing at 2000.
        ShadowMaxviewerCommunicator.refuseNext(3);
        start();
        until(() -> !pd.isShowing());
        int n = count("ClientDisconnect");
        for (WebSocket c : server.getConnections()) c.close();
        until(() -> count("ClientDisconnect") > n);
        idle(1900);
        assertFalse(a.isFinishing());
        idle(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void qualityAndResolutionReachTheStreamerAndTheChosenQualityOutlivesAReconnect() {
        connect();
        // Each quality button paired with the value StreamerRestart should receive; btn_automatic
        // gives 0.
        int[][] q = {{R.id.btn_automatic, 0}, {R.id.btn_biaoqing, 4000}, {R.id.btn_gaoqing, 8000}, {R.id.btn_chaoqing, 16000}};
        for (int[] p : q) {
            click(p[0]);
            assertEquals(p[1], last("StreamerRestart", 0));
        }
        View frame = a.findViewById(R.id.FrameLayout_canvas);
        click(R.id.tv_pic_1920);
        assertEquals(List.of(1920, 1080), calls("MonitorConfigUpdate").get(0).args());
        // The scale is the chosen width over the canvas width; for example, a 960-pixel canvas
        // gives adjustScaleX 2.0.
        assertEquals(1920f / frame.getWidth(), a.communicator.adjustScaleX, 1e-4);
        assertEquals(1080f / frame.getHeight(), a.communicator.adjustScaleY, 1e-4);
        click(R.id.ll_set);
        top().getView().findViewById(R.id.tv_resolution_1).performClick();
        // The settings panel's first resolution entry sends 1366 by 768 as the second
        // MonitorConfigUpdate.
        assertEquals(List.of(1366, 768), calls("MonitorConfigUpdate").get(1).args());
        assertEquals(768f / frame.getHeight(), a.communicator.adjustScaleY, 1e-4);

        ShadowMaxviewerCommunicator.dropLink(0);
        until(() -> a.handler.hasMessages(3));
        idle(5000);
        // The sixth StreamerRestart is one at connect, four from the buttons and one from the
        // reconnect. It still passes 16000, the last quality chosen.
        until(() -> count("StreamerRestart") == 6);
        assertEquals(16000, last("StreamerRestart", 0));
    }

    @Test
    public void streamerRequests() {
        connect();
        // The callback runs on its own thread, and the main looper is spun until that thread ends.
        Thread t = new Thread(() -> callback("OnCursorUpdate", 3, 4, 20, 30, 0, 2400));
        t.start();
        until(() -> !t.isAlive());
        // The resulting UpdateCursorBitmap call carries position 20, 30 and a 64 by 64 size.
        assertEquals(List.of(20, 30, 64, 64), calls("UpdateCursorBitmap").get(0).args());

        callback("cldStreamerReqShowConnectQrcode", 1);
        until(() -> top() instanceof ShareFragment && top().isVisible());
        callback("cldStreamerReqShowConnectQrcode", 0);
        until(() -> !top().isVisible());

        View info = a.findViewById(R.id.fps_info);
        callback("cldStreamerReqShowInfo", 1);
        // The change in visibility is seen only after 1000 ms of looper time.
        idle(1000);
        assertEquals(View.VISIBLE, info.getVisibility());
        callback("cldStreamerReqShowInfo", 0);
        idle(1000);
        assertEquals(View.GONE, info.getVisibility());

        View ball = a.findViewById(R.id.tv_free);
        // The ball is hidden before each request, so only a change the request makes can show.
        ball.setVisibility(View.GONE);
        callback("cldStreamerReqAppFullScreen", 0);
        idle(0);
        assertEquals(View.GONE, ball.getVisibility());
        // Without the tv_logo click, request 0 leaves the ball hidden. After it, request 1 keeps
        // the ball hidden and request 0 then shows it.
        click(R.id.tv_logo);
        ball.setVisibility(View.GONE);
        callback("cldStreamerReqAppFullScreen", 1);
        idle(0);
        assertEquals(View.GONE, ball.getVisibility());
        callback("cldStreamerReqAppFullScreen", 0);
        idle(0);
        assertEquals(View.VISIBLE, ball.getVisibility());

        callback("cldStreamerReqSecondaryClientCconnect");
        idle(0);
        assertEquals("External display connected", ShadowToast.getTextOfLatestToast());
        callback("cldStreamerReqSecondaryClientDisconnect");
        idle(0);
        assertEquals("External display disconnected", ShadowToast.getTextOfLatestToast());

        callback("cldStreamerReqDisconnect");
        // A disconnect request finishes the screen and stops the session.
        until(() -> a.isFinishing());
        assertFalse(ShadowMaxviewerCommunicator.sessionRunning());

        String[][] ends = {{"cldStreamerReqAnotherUserLogin"}, {"cldStreamerReqLogoff"}};
        int[] texts = {R.string.CLD_ERROR_ANOTHER_USER_LOGIN, R.string.CLD_ERROR_USER_LOGOUT};
        // Each end request arrives on a new session and raises its alert; confirming the alert
        // finishes the screen and stops the session.
        for (int k = 0; k < 2; k++) {
            connect();
            callback(ends[k][0]);
            ok(alert(texts[k]), AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
            assertFalse(ShadowMaxviewerCommunicator.sessionRunning());
        }
    }

    @Test
    public void usbStartsOnConnectFollowsFocusAndStopsWithTheSession() throws Exception {
        // UsbDevice's constructor is hidden, so each declared 16-parameter constructor is used
        // through reflection to build devices at paths ending 002 and 003.
        UsbDevice[] dev = new UsbDevice[2];
        for (Constructor<?> c : UsbDevice.class.getDeclaredConstructors()) {
            c.setAccessible(true);
            for (int i = 0; i < 2 && c.getParameterCount() == 16; i++) dev[i] = (UsbDevice) c.newInstance("/dev/bus/usb/001/00" + (2 + i), 1, 2 + i, 0, 0, 0, "m", "p", "1",
                    new UsbConfiguration[0], new IUsbSerialReader.Default(), false, false, false, false, false);
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The first device already has permission; the second does not.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev[0], true);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev[1], false);
        connect();
        until(() -> count("RedirectStart") == 1);
        // Only the permitted device is redirected at connect; its second and third arguments are
        // the host and port.
        assertEquals(List.of("127.0.0.5", "5701"), calls("RedirectStart").get(0).args().subList(1, 3));
        Field asked = MaxviewerUsb.class.getDeclaredField("pendingIntent");
        asked.setAccessible(true);
        ((PendingIntent) asked.get(MaxviewerCommunicator.communicator.usb)).send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, dev[1]).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        until(() -> count("RedirectStart") == 2);
        ctl.windowFocusChanged(false);
        ctl.windowFocusChanged(true);
        // Losing and regaining window focus does not stop any redirect.
        assertEquals(0, count("RedirectStopAll"));
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // While the session runs, exactly one receiver listens for USB attach.
        assertEquals(1, shadowOf(app).getReceiversForIntent(attached).size());
        ShadowMaxviewerCommunicator.dropLink(3);
        until(() -> count("RedirectStopAll") == 1);
        // When the session ends, all redirects stop in one call and the attach receiver is
        // unregistered.
        assertEquals(0, shadowOf(app).getReceiversForIntent(attached).size());
    }

    @Test
    public void microphoneAskedOnceThenGuideThenSettings() {
        connect();
        // The first connect asks for RECORD_AUDIO and clears the ask flag, so the permission is
        // asked only once.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(SharePerferenceUtils.getInstance().isAskPermission());
        // Request code 8080 is answered with a denial, as the system would report it.
        a.onRequestPermissionsResult(8080, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.refuse_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof DeskGuideFragment);
        top().getView().findViewById(R.id.tv_guide_ok).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the guide replaces it with the settings panel.
        assertTrue(top() instanceof DeskSettingFragment);
        connect();
        // A later connect asks for no permission.
        assertNull(shadowOf(a).getLastRequestedPermission());
    }
}
