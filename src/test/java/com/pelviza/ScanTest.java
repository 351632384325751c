/*
 * Feeds QR codes to ScanActivity by building a camera preview frame that contains the code's image
 * and passing it to the camera's preview callback. It then checks where each code leads. A
 * cldmind: code starts RemoteInputActivity, other known prefixes return a result code and extra to
 * the caller, and bad codes show a toast, play the failure sound and let scanning continue. Other
 * tests cover the torch button, back handling and the camera-permission dialog.
 */
package com.pelviza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelviza.activity.RemoteInputActivity;
import com.pelviza.activity.ScanActivity;
import com.pelviza.activity.WebViewHomeActivity;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.vegarena.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** ScanActivity: codes the scanner stand-in reads from camera frames, routed by prefix. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private int homeNotified;

    @Before
    public void setUp() {
        // Every MediaPlayer reports media of 100 ms with no preparation delay, so the failure
        // sound can be started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Counts each time ScanActivity notifies its registered interface; the tests assert on
        // this count.
        ScanActivity.setInterFace(() -> homeNotified++);
    }

    private static ScanActivity open() {
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        // The field is read from class c, which must declare it itself. This reaches QRCodeView's
        // camera and ScanActivity's playerFail.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Camera camera(ScanActivity a) throws Exception {
        // Becomes null once the scanner has released its camera, as asserted after a successful
        // scan.
        return (Camera) field(QRCodeView.class, a.findViewById(R.id.zxingview), "mCamera");
    }

    /** The code before the camera: an NV21 preview frame holding its QR image. */
    private static void show(ScanActivity a, String text) throws Exception {
        Camera cam = camera(a);
        Camera.Size s = cam.getParameters().getPreviewSize();
        // Centres a square three quarters of the shorter preview side. For example, a 640x480
        // preview gives side 360 and offsets 140 and 60.
        int side = Math.min(s.width, s.height) * 3 / 4, ox = (s.width - side) / 2, oy = (s.height - side) / 2;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane followed by half as many chroma bytes, hence
        // width*height*3/2. Only the luma plane is drawn on.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        // A light background of 200 with dark modules written as 20 gives the decoder
        // dark-on-light contrast.
        Arrays.fill(nv21, (byte) 200);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) if (m.get(x, y)) nv21[(oy + y) * s.width + ox + x] = 20;
        shadowOf(cam).invokePreviewCallback(nv21);
    }

    private static void assertRefused(ScanActivity a, int toast) throws Exception {
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A refusal leaves the activity open, shows the given toast and starts the playerFail
        // sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(ScanActivity.class, a, "playerFail")).getState());
    }

    @Test
    public void desktopCodeOpensInputScreen() throws Exception {
        ScanActivity a = open();
        String code = MaxviewerCommunicator.QRcodeEncrypt("127.0.0.1;;;u1;t1");
        // Only the encrypted part after cldmind: is passed on as scanData.
        show(a, "cldmind:" + code);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RemoteInputActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("scanData"));
        // A successful desktop scan notifies home once, finishes the scanner and releases the
        // camera.
        assertEquals(1, homeNotified);
        assertTrue(a.isFinishing());
        assertNull(camera(a));
    }

    @Test
    public void codesRoutedByPrefix() throws Exception {
        // Each case holds the scanned text, the expected result code, the extra name and the
        // expected value. A CLDTV code is decrypted and its first field, tv-42, is returned. Share
        // codes come back whole, prefix included, and register: returns the text after the colon.
        String[][] cases = {{"CLDTV:" + MaxviewerCommunicator.QRcodeEncrypt("tv-42;x"), "111", "tvUUID", "tv-42"},
                {"shareDesk:abc", "16", "shareConnect", "shareDesk:abc"},
                {"shareFoTV:xyz", "16", "shareConnect", "shareFoTV:xyz"},
                {"register:ch7", "17", "channelNumber", "ch7"}};
        for (String[] c : cases) {
            ScanActivity a = open();
            show(a, c[0]);
            assertTrue(c[0], a.isFinishing());
            assertEquals(Integer.parseInt(c[1]), shadowOf(a).getResultCode());
            assertEquals(c[3], shadowOf(a).getResultIntent().getStringExtra(c[2]));
        }
    }

    @Test
    public void badCodesRefusedAndScanningGoesOn() throws Exception {
        ScanActivity a = open();
        // An undecryptable CLDTV payload, a CLDTV code with an empty first field, and register:
        // with nothing after it all get erq_failure. Text with no known prefix, including cldmind
        // without its colon, gets scan_cldmind_erq.
        for (String bad : new String[]{"CLDTV:garbage", "CLDTV:" + MaxviewerCommunicator.QRcodeEncrypt(";x"), "register:"}) {
            show(a, bad);
            assertRefused(a, R.string.erq_failure);
        }
        for (String bad : new String[]{"hello world", "cldmind"}) {
            show(a, bad);
            assertRefused(a, R.string.scan_cldmind_erq);
        }
        // After five refusals the same activity still accepts a valid register code and returns
        // 17.
        show(a, "register:9");
        assertEquals(17, shadowOf(a).getResultCode());
    }

    @Test
    public void lightTogglesTorch() throws Exception {
        ScanActivity a = open();
        View light = a.findViewById(R.id.tv_light);
        // Each click flips the camera's flash mode between torch and off.
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(a).getParameters().getFlashMode());
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(a).getParameters().getFlashMode());
    }

    @Test
    public void backButtonAndKeyNotifyHomeAndClose() {
        ScanActivity a = open();
        a.findViewById(R.id.tv_back).performClick();
        // Back notifies home at once but finishes only after a delay, which 600 ms of looper time
        // covers. The hardware back key, sent as a down then up pair, behaves the same.
        assertEquals(1, homeNotified);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(a.isFinishing());
        ScanActivity b = open();
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, homeNotified);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(b.isFinishing());
    }

    @Test
    public void deniedCameraDialogGoesToSettingsOrHome() {
        String pkg = "package:com.pelviza.vegarena", cam = Manifest.permission.CAMERA;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        // Makes the app-details settings intent for this package resolvable. Once activity
        // checking is on, starting it would otherwise throw.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pkg)), ri);
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // Checking is off while the scanner opens and asks for the camera, and turned on only
            // around the dialog button click.
            app.checkActivities(false);
            ScanActivity a = open();
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            // Without the permission, opening requests CAMERA with request code 1101.
            assertEquals(1101, asked.requestCode);
            assertEquals(cam, asked.requestedPermissions[0]);
            // A denial shows a dialog. Positive opens this app's details settings, negative
            // returns to WebViewHomeActivity, and both finish the scanner.
            a.onRequestPermissionsResult(1101, new String[]{cam}, new int[]{PackageManager.PERMISSION_DENIED});
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(d.isShowing());
            shadowOf(a).clearNextStartedActivities();
            app.checkActivities(true);
            d.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (button == AlertDialog.BUTTON_POSITIVE) {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
                assertEquals(pkg, next.getDataString());
            } else {
                assertEquals(WebViewHomeActivity.class.getName(), next.getComponent().getClassName());
            }
            assertTrue(a.isFinishing());
        }
        // Each of the two denial paths notifies home once.
        assertEquals(2, homeNotified);
        app.grantPermissions(cam);
        // Once CAMERA is granted, opening the scanner requests no permission.
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }
}
