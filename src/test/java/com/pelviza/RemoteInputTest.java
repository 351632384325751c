/*
 * Opens RemoteInputActivity on a scanData extra built with MaxviewerCommunicator.QRcodeEncrypt. It
 * then checks what the activity passes on through the calls ShadowMaxviewerCommunicator records by
 * library method name. The checks cover the connect arguments, gamepad add and remove, mouse and
 * Xbox 360 gamepad state, reconnecting after a dropped link, and refused or malformed codes.
 * Results arrive after setup returns, so await keeps idling the main looper until a condition
 * holds. setUp resets the shadow's state before each test, and tearDown destroys any activity a
 * test left alive, which also ends its session.
 */
package com.pelviza;

import static org.junit.Assert.*;
import static com.pelviza.stubs.ShadowMaxviewerCommunicator.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pelviza.activity.MoveKeyActivity;
import com.pelviza.activity.RemoteInputActivity;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.stubs.ShadowMaxviewerCommunicator.Call;
import com.pelviza.vegarena.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** RemoteInputActivity: the input-only connection opened from a scanned desktop code. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInputTest {
    private ActivityController<RemoteInputActivity> c;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        // Skips activities that a test has already destroyed through the controller.
        if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
    }

    private RemoteInputActivity open(String code) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteInputActivity.class).putExtra("scanData", code);
        // Keeps the controller in c so that tearDown and the tests can drive the rest of the
        // lifecycle.
        return (c = Robolectric.buildActivity(RemoteInputActivity.class, i).setup()).get();
    }

    private static String code(String t) {
        return MaxviewerCommunicator.QRcodeEncrypt(t);
    }

    private static void await(BooleanSupplier ok) throws InterruptedException {
        // Polls at most 300 times, idling then sleeping 10 ms each time, so roughly three seconds.
        // The final assert fails the test if the condition was never met.
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok.getAsBoolean());
    }

    private static int count(String name) {
        return calls(name).size();
    }

    private static List<Object> last(String name) {
        List<Call> l = calls(name);
        // Returns the arguments of the most recent call with that name; it throws if there was
        // none.
        return l.get(l.size() - 1).args();
    }

    private RemoteInputActivity connected() throws InterruptedException {
        RemoteInputActivity a = open(code("127.0.0.2;127.0.0.1;7000;uuid-1;tok-9"));
        // One GamepadAdd marks a finished connection, and tests start driving input only after it.
        await(() -> count("GamepadAdd") == 1);
        return a;
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, action == MotionEvent.ACTION_DOWN ? 0 : 60, action, x, y, 0));
    }

    @Test
    public void connectsInputOnlyWithTokenAndClosesLink() throws Exception {
        connected();
        // The second and third code fields become the first two connect arguments, with the port
        // kept as the string "7000".
        assertEquals(Arrays.asList("127.0.0.1", "7000"), last("ClientConnect").subList(0, 2));
        assertEquals(Arrays.asList(true, "127.0.0.2", "uuid-1", 1, "tok-9"), last("ClientConnect").subList(7, 12));
        assertEquals(Arrays.asList(255, 0, 0), last("GamepadAdd"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.pause().stop().destroy();
        // Destroying the activity ends the session and removes gamepad 255, the same number it
        // added.
        assertFalse(sessionRunning());
        assertEquals(Arrays.asList(255), last("GamepadRemove"));
    }

    @Test
    public void touchpadAndKeysReachLibrary() throws Exception {
        RemoteInputActivity a = connected();
        View pad = a.findViewById(R.id.view_touch_pad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 100, 100);
        List<Call> mouse = calls("MouseRelativeEvent");
        // A tap on the touchpad becomes a relative mouse press with 1,0,0, then a release with
        // 0,0,0.
        assertEquals(Arrays.asList(1, 0, 0), mouse.get(0).args());
        assertEquals(Arrays.asList(0, 0, 0), mouse.get(1).args());
        // Each row gives a view id, an index into GamepadXbox360's arguments, and the value
        // expected there while pressed. A and LB set their button bits at index 1, while the LT
        // and RT triggers go to 255 at indices 6 and 7. Releasing a key brings that argument back
        // to 0.
        int[][] keys = {{R.id.iv_key_a, 1, 0x1000}, {R.id.move_key_lb, 1, 0x0100}, {R.id.move_key_lt, 6, 255}, {R.id.iv_key_rt, 7, 255}};
        for (int[] k : keys) {
            View key = a.findViewById(k[0]);
            touch(key, MotionEvent.ACTION_DOWN, 5, 5);
            assertEquals(k[2], last("GamepadXbox360").get(k[1]));
            touch(key, MotionEvent.ACTION_UP, 5, 5);
            assertEquals(0, last("GamepadXbox360").get(k[1]));
        }
        View rocker = a.findViewById(R.id.key_direction);
        // Pressing twice the rocker's width to the right, at half its width down, pushes the stick
        // fully right. Argument 2 reaches 32767, the signed 16-bit maximum, and argument 3 stays
        // 0.
        touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() * 2, rocker.getWidth() / 2f);
        assertEquals(Arrays.asList(255, 0, 32767, 0), last("GamepadXbox360").subList(0, 4));
        touch(rocker, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0, last("GamepadXbox360").get(2));
    }

    @Test
    public void reconnectsWhileOpenAndRefusals() throws Exception {
        RemoteInputActivity a = connected();
        dropLink(3);
        // A dropped link shows a dialog. Five more seconds of looper time let the activity connect
        // again, giving a second ClientConnect and GamepadAdd while it stays open.
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> count("GamepadAdd") == 2);
        assertEquals(2, count("ClientConnect"));
        assertFalse(a.isFinishing());
        c.pause().stop().destroy();

        refuseNext(4);
        // Empty second and third fields still reach ClientConnect, the third in this test. With
        // that connect refused, the activity finishes with the erq_failure toast.
        RemoteInputActivity r = open(code("127.0.0.1;;;u;t"));
        await(r::isFinishing);
        assertEquals(r.getString(R.string.erq_failure), ShadowToast.getTextOfLatestToast());
        // Text that is not an encrypted code, a code with only three fields, and one with an empty
        // first field each finish at once with the same toast. None of them calls ClientConnect,
        // as the final count of 3 shows.
        for (String bad : new String[]{"not-a-code", code("127.0.0.1;;"), code(";;;u;t")}) {
            ShadowToast.reset();
            RemoteInputActivity b = open(bad);
            assertTrue(b.isFinishing());
            assertEquals(b.getString(R.string.erq_failure), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, count("ClientConnect"));
    }

    @Test
    public void editorButtonOpensEditorAndRelaysKeys() throws Exception {
        RemoteInputActivity a = connected();
        a.findViewById(R.id.tv_move_key).performClick();
        // tv_move_key starts MoveKeyActivity for a result. The test runs that editor itself and
        // drags its key B by -60, -70.
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MoveKeyActivity.class.getName(), edit.intent.getComponent().getClassName());
        MoveKeyActivity m = MoveKeyTest.open(edit.intent);
        View mb = m.findViewById(R.id.iv_key_b);
        int left = mb.getLeft(), top = mb.getTop();
        MoveKeyTest.drag(mb, -60, -70);
        m.findViewById(R.id.save_move_key).performClick();
        // Feeds the editor's result code back. After an idle, the input screen's own key B sits 60
        // left and 70 up from where the editor first showed it.
        shadowOf(a).receiveResult(edit.intent, shadowOf(m).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        View b = a.findViewById(R.id.iv_key_b);
        assertEquals(left - 60, b.getLeft());
        assertEquals(top - 70, b.getTop());
    }
}
