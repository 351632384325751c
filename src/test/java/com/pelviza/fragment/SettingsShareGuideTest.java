/*
 * Opens the in-session settings panel and checks each tab against both the UI and the session.
 * Quality and resolution choices must reach the communicator and stay highlighted after the panel
 * is reopened. The share tab's codes and QR must match the connection set up by SessionCase, the
 * help tab must list the gestures, and auxiliary switches must persist. Highlight is read as the
 * blue text color, switch state as the drawable resource a background was built from, and QR
 * images are decoded with ZXing.
 */
package com.pelviza.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.SharePerferenceUtils;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsShareGuideTest extends SessionCase {
    private boolean lit(int id) {
        // A text is "lit" only when its current color equals color_FF5383FF.
        return ((TextView) v(id)).getCurrentTextColor() == a.getColor(R.color.color_FF5383FF);
    }

    private int bg(int id) {
        // The resource id the view's background drawable was created from, used to tell the open
        // switch image from the closed one.
        return shadowOf(v(id).getBackground()).getCreatedFromResId();
    }

    private String qr(int id) throws Exception {
        // Reads every pixel of the ImageView's bitmap and decodes it as a QR code. It throws if
        // the image holds no readable code.
        Bitmap b = ((BitmapDrawable) ((ImageView) v(id)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    /**
     * Each tab shows exactly one panel, and choices made on the quality tab are sent to the
     * session and kept after the panel is closed and reopened.
     */
    @Test
    public void tabsSwitchesQualityAndResolutionReachTheSessionAndStayLit() {
        click(R.id.ll_set);
        int[] tabs = {R.id.rl_quality_setting, R.id.rl_share_setting, R.id.rl_hand_tip_setting, R.id.rl_auxiliary_setting};
        int[] panels = {R.id.desk_quality, R.id.share_setting, R.id.rl_help_model, R.id.desk_auxiliary};
        for (int i = 0; i < 4; i++) {
            click(tabs[i]);
            // Tab i must show panel i and hide the other three.
            for (int j = 0; j < 4; j++) assertEquals(i == j, v(panels[j]).getVisibility() == View.VISIBLE);
        }
        click(R.id.rl_quality_setting);
        // Resolution 2 is the preselected choice on this screen.
        assertTrue(lit(R.id.tv_resolution_2));
        click(R.id.iv_show_fps);
        // The frame-rate overlay only shows after about a second, hence 1100 ms.
        idle(1100);
        assertEquals(View.VISIBLE, v(R.id.fps_info).getVisibility());
        click(R.id.iv_hide_ball);
        click(R.id.tv_gao);
        // Choosing tv_gao restarts the streamer with the single argument 8000.
        assertEquals("[8000]", last("StreamerRestart"));
        click(R.id.tv_resolution_1);
        // On this 800x480 screen, resolution 1 asks the remote for 1366x768.
        assertEquals("[1366, 768]", last("MonitorConfigUpdate"));
        assertTrue(lit(R.id.tv_gao) && lit(R.id.tv_resolution_1) && !lit(R.id.tv_resolution_2) && !lit(R.id.tv_auto));
        click(R.id.close_setting);
        assertNull(shown());
        click(R.id.ll_set);
        assertTrue(lit(R.id.tv_gao) && lit(R.id.tv_resolution_1) && !lit(R.id.tv_biao));
        assertEquals(R.drawable.layerlist_switch_open, bg(R.id.iv_show_fps));
        assertEquals(R.drawable.layerlist_switch_open, bg(R.id.iv_hide_ball));
    }

    /**
     * A 640x480 screen has a 4:3 ratio, so resolution 1 changes to the 1280x960 label and request.
     */
    @Test
    @Config(qualifiers = "w640dp-h480dp-normal-land-mdpi")
    public void fourToThreeScreensOfferTheirOwnSizes() {
        click(R.id.ll_set);
        assertEquals(a.getString(R.string.screen_1280_960), text(R.id.tv_resolution_1));
        click(R.id.tv_resolution_1);
        assertEquals("[1280, 960]", last("MonitorConfigUpdate"));
        click(R.id.close_setting);
        click(R.id.ll_set);
        // The new choice is still highlighted after the panel is closed and reopened.
        assertTrue(lit(R.id.tv_resolution_1));
    }

    @Test
    public void shareTabShowsCodesAndQrAndCopies() throws Exception {
        click(R.id.ll_set);
        click(R.id.rl_share_setting);
        assertEquals("123456789", text(R.id.tv_machine_setting));
        assertEquals("4321", text(R.id.tv_verification_setting));
        // The QR must hold StringUtils.getShareUrl of the machine and verification codes plus the
        // fixed id, joined by semicolons.
        assertEquals(StringUtils.getShareUrl("123456789;4321;ffffffff-ffff-ffff-ffff-ffffffffffff"), qr(R.id.iv_qrcode_setting));
        click(R.id.tv_copy_setting);
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // The copied text is the copy_title string followed by the codes and the fixed label text.
        assertEquals(a.getString(R.string.copy_title) + "123456789:\n【验证码】:4321:", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * The help tab's adapter lists eight gestures in this exact order, each name in tv_help_name.
     */
    @Test
    public void helpGridShowsEightGestures() {
        click(R.id.ll_set);
        click(R.id.rl_hand_tip_setting);
        GridView grid = v(R.id.gridV_help);
        assertEquals(8, grid.getAdapter().getCount());
        int[] names = {R.string.finger_click, R.string.finger_double_click, R.string.finger_move, R.string.finger_drag,
                R.string.two_finger_move, R.string.double_finger_click, R.string.three_finger_click, R.string.finger_scale};
        for (int i = 0; i < 8; i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_help_name);
            assertEquals(a.getString(names[i]), name.getText().toString());
        }
    }

    /**
     * Turning off both vibration switches and choosing mouse mode is saved in preferences and
     * shown again when the panel reopens.
     */
    @Test
    public void vibrationAndTouchModeAreKept() {
        click(R.id.ll_set);
        click(R.id.rl_auxiliary_setting);
        // Touch mode is the default.
        assertTrue(lit(R.id.tv_touch) && !lit(R.id.tv_mouse));
        click(R.id.iv_gamepad_vibrate);
        click(R.id.iv_keyboard_vibrate);
        click(R.id.tv_mouse);
        SharePerferenceUtils sp = SharePerferenceUtils.getInstance();
        // Both vibration preferences start on, since one click each must leave both false.
        assertFalse(sp.getVibrateTag() || sp.getMKVibrateTag());
        assertEquals("mouse", sp.getTouchMode());
        click(R.id.close_setting);
        click(R.id.ll_set);
        assertEquals(R.drawable.layerlist_switch_close, bg(R.id.iv_gamepad_vibrate));
        assertEquals(R.drawable.layerlist_switch_close, bg(R.id.iv_keyboard_vibrate));
        assertTrue(lit(R.id.tv_mouse) && !lit(R.id.tv_touch));
    }

    @Test
    public void shareShowsCodesAndConnectQrAndCloses() throws Exception {
        // close_2 opens the separate share page instead of the settings tab.
        click(R.id.close_2);
        assertTrue(shown() instanceof ShareFragment);
        assertEquals("123456789", text(R.id.tv_share_machine));
        assertEquals("4321", text(R.id.tv_share_verification));
        // This QR must hold exactly RemoteDesktopQRcodeGet().
        assertEquals(MaxviewerCommunicator.RemoteDesktopQRcodeGet(), qr(R.id.iv_share_qr));
        click(R.id.tv_share_close);
        assertNull(shown());
    }
}
