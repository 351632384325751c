/*
 * Checks the launcher activity and the home page's JavaScript bridge. The first test resolves the
 * package's single launcher activity from the manifest and starts it. It draws the decor view into
 * a bitmap under native graphics mode and writes it as a PNG. It then checks that the activity
 * registered itself in ScanActivity.updateInterface and in RemoteCanvasActivity's private static
 * resetWebBtn. The second test loads WebViewHomeActivity and calls the bridge named android by
 * reflection to open a desktop and the scanner, then returns a scanner result to the page.
 */
package com.pelviza;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import android.webkit.WebView;

import com.pelviza.activity.RemoteCanvasActivity;
import com.pelviza.activity.ScanActivity;
import com.pelviza.activity.WebViewHomeActivity;
import com.pelviza.utils.constants;
import com.pelviza.websocket.ConnectParseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** The start: Robolectric opens the manifest's launcher activity; -Dscreenshot=FILE names the picture it writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensAndRegisters() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.pelviza.vegarena");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the size valid when the decor view reports zero width or height,
        // since createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default is target/start.png. The parent directory must exist, or opening the stream
        // throws.
        File out = new File(System.getProperty("screenshot", "target/start.png"));
        try (FileOutputStream s = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        }
        System.out.println("screenshot written to " + out.getAbsolutePath());

        assertSame(activity, ScanActivity.updateInterface);
        Field reset = RemoteCanvasActivity.class.getDeclaredField("resetWebBtn");
        reset.setAccessible(true);
        assertSame(activity, reset.get(null));
    }

    @Test
    public void homePageOpensADesktopAndTheScanner() throws Exception {
        WebViewHomeActivity home = Robolectric.buildActivity(WebViewHomeActivity.class).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView web = (WebView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(constants.Home_Page_Url, Shadows.shadowOf(web).getLastLoadedUrl());
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("android");
        // The bridge's methods are looked up on its runtime class, and setAccessible allows
        // invoking them even when that class is not public.
        java.lang.reflect.Method connect = bridge.getClass().getMethod("connect", String.class), scanner = bridge.getClass().getMethod("scan");
        connect.setAccessible(true);
        scanner.setAccessible(true);
        // JSON with ip and uuid starts RemoteCanvasActivity with a ConnectParseBean carrying that
        // uuid.
        connect.invoke(bridge, "{\"ip\":\"127.0.0.5\",\"uuid\":\"vm1\"}");
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(RemoteCanvasActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vm1", ((ConnectParseBean) started.getSerializableExtra("parameter")).uuid);
        // The default of true makes this fail if the ShareConnect extra is missing.
        assertFalse(started.getBooleanExtra("ShareConnect", true));

        scanner.invoke(bridge);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A scanner result of 17 with channelNumber 42 reaches the page as the script
        // onScanResult(17,"42").
        Shadows.shadowOf(home).receiveResult(scan.intent, 17, new Intent().putExtra("channelNumber", "42"));
        assertEquals("onScanResult(17,\"42\")", Shadows.shadowOf(web).getLastEvaluatedJavascript());
    }
}
