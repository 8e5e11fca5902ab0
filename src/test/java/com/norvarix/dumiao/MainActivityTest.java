/*
 * Drives MainActivity through its on-screen controls under Robolectric and checks counting to an
 * end value, pause and resume, the notification's stop action, refusal of an empty start value,
 * and settings changed mid-run. setUp builds a fresh activity before every test, and widgets are
 * found by their visible label through Host. The helpers call host.run after each input, and
 * results are read back from the screen texts, the values Host records in ticks() and the sound
 * pool.
 */
package com.norvarix.dumiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;
    private View screen;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        host.run(0);
        host.completeLoads();
    }

    private void type(String label, String text) {
        Host.<EditText>find(screen, label).setText(text);
        host.run(0);
    }

    private void press(String text) {
        // performClick returns false when no click listener is attached, so a button that does
        // nothing fails here with its label as the message.
        assertTrue(text, Host.<Button>find(screen, text).performClick());
        host.run(0);
    }

    private List<String> texts() {
        return Host.texts(screen);
    }

    @Test
    public void startFromTheScreenReadsEachValueAndEndsFinished() {
        type("起始值", "1");
        type("结束值", "3");
        press("开始");
        host.run(4000);
        // With the default one-second interval, ticks fall at 0, 1000 and 2000 ms; nothing comes
        // after the end value 3, even though the run lasts 4000 ms.
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
        assertEquals("3", texts().get(0));
        assertTrue(texts().contains("已读完"));
    }

    @Test
    public void pauseAndResumeFromTheButtons() {
        // With no end value, only the pause can stop the count in this test.
        Host.<Switch>find(screen, "有结束").setChecked(false);
        press("开始");
        host.run(1000);
        press("暂停");
        host.run(3000);
        assertTrue(texts().contains("已暂停"));
        // Tick 2 came at 1000 ms, and the 3000 ms spent paused must not move the display past 2.
        assertEquals("2", texts().get(0));
        assertFalse(Host.find(screen, "暂停").isEnabled());
        press("继续");
        assertTrue(texts().contains("正在读"));
        // Resuming reads the next value at once, so 3 shows after only the run(0) inside press.
        assertEquals("3", texts().get(0));
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
    }

    @Test
    public void notificationStopActionStopsTheCount() throws Exception {
        press("开始");
        host.run(1000);
        Notification n = shadowOf(host.service).getLastForegroundNotification();
        // The stop action is expected to be the last action on the foreground notification.
        assertEquals("停止", n.actions[n.actions.length - 1].title.toString());
        n.actions[n.actions.length - 1].actionIntent.send();
        host.run(3000);
        assertTrue(texts().contains("空闲"));
        assertEquals(Arrays.asList(1, 2), host.ticks());
    }

    @Test
    public void emptyStartValueIsRefusedAndNothingIsSent() {
        type("起始值", "");
        // The click is made directly, without press, and the check is that no service start
        // request was recorded.
        Host.<Button>find(screen, "开始").performClick();
        assertEquals("请输入起始值", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void modeAndIntervalChangedWhileRunningReachTheNextTick() {
        Host.<Switch>find(screen, "有结束").setChecked(false);
        press("开始");
        Host.<Spinner>find(screen, "模式").setSelection(1);
        type("间隔(秒)", "3");
        assertFalse(host.pool().wasResourcePlayed(R.raw.miao));
        // Tick 1 falls at 0 ms and tick 2 at 1000 ms on the old interval, where the new mode
        // already plays miao; tick 3 waits the new 3 s, so it falls at 1000 + 3000 = 4000 ms,
        // after 3900 ms but within 100 ms more.
        host.run(3900);
        assertEquals(Arrays.asList(1, 2), host.ticks());
        assertTrue(host.pool().wasResourcePlayed(R.raw.miao));
        host.run(100);
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
    }
}
