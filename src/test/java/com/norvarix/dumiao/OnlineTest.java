/*
 * Runs the app's online reading through the screen against a TtsServer process started once for
 * the class, which accepts only KEY as its bearer key. Unlike MainActivityTest, each test opens
 * the activity itself through open(), so preferences can be written before the screen reads them.
 * Synthesis happens for real in the background, so tests wait with host.await until the service
 * leaves STATE_BUFFERING and only then advance the clock. Results come from host.played (the
 * synthesized audio bytes), the sound pool (local voice files), the onlineNote extras of recorded
 * state intents, toasts and the OnlineTts settings.
 */
package com.norvarix.dumiao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Online reading through the screen, against stubs/TtsServer started here on the port of the
 * dumiao.fish.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private static final String KEY = "test-key";
    /**
     * One server process is shared by every test here; it is started before the first test and
     * destroyed after the last.
     */
    private static Process stub;

    private Host host;
    private View screen;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = Host.startStub(KEY, 0);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void setUp() {
        // Only the Host is made here; each test calls open() itself, so the migration tests can
        // store preferences first.
        host = new Host(RuntimeEnvironment.getApplication());
    }

    private void open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        host.run(0);
        host.completeLoads();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(OnlineTts.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void type(View in, String label, String text) {
        Host.<EditText>find(in, label).setText(text);
        host.run(0);
    }

    private void pick(String label, int position) {
        Host.<Spinner>find(screen, label).setSelection(position);
        host.run(0);
    }

    private void press(String text) {
        Host.<Button>find(screen, text).performClick();
        host.run(0);
    }

    /** 打开在线朗读，从 from 读到 to。 */
    private void count(int from, int to) {
        Host.<Switch>find(screen, "在线朗读").setChecked(true);
        type(screen, "起始值", String.valueOf(from));
        type(screen, "结束值", String.valueOf(to));
        press("开始");
    }

    private void awaitRunningThenRun(long ms) throws InterruptedException {
        // Synthesis runs on real threads and can't be sped up by advancing the clock, so the test
        // blocks until buffering ends and only then lets the ticks run.
        host.await(() -> host.state() != CountingService.STATE_BUFFERING);
        host.run(ms);
    }

    private void fillSlotDialog(String name, String value, String valueLabel) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        type(form, "名称", name);
        type(form, valueLabel, value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(0);
    }

    private static boolean isMp3(byte[] b) {
        // An MP3 starts either with an ID3 tag or with an MPEG frame sync: the first byte is 0xff
        // and the top three bits of the second byte are set.
        return (b[0] == 'I' && b[1] == 'D' && b[2] == '3') || ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0);
    }

    private static boolean isWav(byte[] b) {
        // A WAV file starts with a RIFF header.
        return b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F';
    }

    private int notes(String text) {
        int n = 0;
        // Counts every recorded state intent that carries this note, so a note that is repeated
        // for each value gives a count above one.
        for (Intent i : host.states) if (text.equals(i.getStringExtra("onlineNote"))) n++;
        return n;
    }

    @Test
    public void fishCountBuffersThenPlaysTheSynthesizedAudio() throws Exception {
        open();
        type(screen, "Fish API 钥匙", KEY);
        count(1, 3);
        // Before any synthesis returns, the screen shows zero of the three values ready.
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains("准备中 0 / 3"));
        awaitRunningThenRun(3000);
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
        assertEquals(3, host.played.size());
        for (byte[] audio : host.played) assertTrue(isMp3(audio));
        // Each value gets its own audio, not one clip repeated.
        assertFalse(Arrays.equals(host.played.get(0), host.played.get(1)));
        // The local voice file for 1 must stay unused when online audio is available.
        assertFalse(host.pool().wasResourcePlayed(R.raw.full0_1));
    }

    @Test
    public void restartWhileSynthesesAreInFlightSubmitsThemAgain() throws Exception {
        open();
        type(screen, "Fish API 钥匙", KEY);
        count(1, 3);
        // Stopping while the three syntheses are still pending and starting again must still end
        // with all three played, and with no slow-network note.
        press("停止");
        press("开始");
        awaitRunningThenRun(3000);
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
        assertEquals(3, host.played.size());
        assertEquals(0, notes("网络较慢，已先开始"));
    }

    @Test
    public void wrongKeyReadsEveryValueLocallyWithOneNote() throws Exception {
        open();
        type(screen, "Fish API 钥匙", "wrong-key");
        // The server answers 401 for this key, so every value falls back to the local voice files.
        count(1, 3);
        awaitRunningThenRun(3000);
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
        assertTrue(host.played.isEmpty());
        assertTrue(host.pool().wasResourcePlayed(R.raw.full0_1));
        assertTrue(host.pool().wasResourcePlayed(R.raw.full0_3));
        // The failure is reported once for the run, not once per value.
        assertEquals(1, notes("在线合成失败，已用本地音色"));
        assertTrue(ShadowToast.showedToast("在线合成失败，已用本地音色"));
    }

    @Test
    public void primaryModelAnswering402FallsBackToTheFallbackModel() throws Exception {
        // A second server on the next port refuses MODEL_PRIMARY with 402.
        int port = Host.stubPort() + 1;
        Process unpaid = Host.startStub(KEY, port, OnlineTts.MODEL_PRIMARY);
        String url = System.getProperty("dumiao.fish.url");
        // The URL property is global to the JVM, so the finally block restores it for the tests
        // that follow.
        System.setProperty("dumiao.fish.url", "http://127.0.0.1:" + port + "/v1/tts");
        try {
            open();
            type(screen, "Fish API 钥匙", KEY);
            pick("Fish 模型", OnlineTts.modelIndex(OnlineTts.MODEL_PRIMARY));
            count(1, 3);
            awaitRunningThenRun(3000);
            assertEquals(3, host.played.size());
            assertEquals(0, notes("在线合成失败，已用本地音色"));
            // A 402 in that server's log shows the primary model was tried and refused; all three
            // clips still played with no failure note, so the fallback model served them.
            assertTrue(new String(Files.readAllBytes(Paths.get("target/stub-" + port + ".log")), "UTF-8").contains("402"));
        } finally {
            System.setProperty("dumiao.fish.url", url);
            unpaid.destroy();
        }
    }

    @Test
    public void mimoBuiltinVoiceSynthesizesAndPlays() throws Exception {
        open();
        // Position 1 of the provider spinner selects MiMo, and position 1 of its voices must be
        // stored as MIMO_VOICES[1].
        pick("供应商", 1);
        type(screen, "MiMo API 钥匙", KEY);
        pick("MiMo 音色", 1);
        assertEquals(OnlineTts.MIMO_VOICES[1], OnlineTts.mimoVoice(RuntimeEnvironment.getApplication()));
        count(1, 2);
        awaitRunningThenRun(2000);
        assertEquals(2, host.played.size());
        // The MiMo path returns WAV audio, unlike the MP3 that Fish returns.
        assertTrue(isWav(host.played.get(0)));
        assertFalse(host.pool().wasResourcePlayed(R.raw.full0_1));
    }

    @Test
    public void mimoDesignSlotFilledOnTheScreenSynthesizesAndPlays() throws Exception {
        open();
        pick("供应商", 1);
        type(screen, "MiMo API 钥匙", KEY);
        // The test expects position MIMO_VOICES.length + 2 to select design slot 2, as the
        // mimoDesignToken(2) check below confirms.
        pick("MiMo 音色", OnlineTts.MIMO_VOICES.length + 2);
        press("编辑设计");
        fillSlotDialog("低沉", "低沉缓慢的男声", "描述");
        assertEquals(OnlineTts.mimoDesignToken(2), OnlineTts.mimoVoice(RuntimeEnvironment.getApplication()));
        // A count from 5 to 5 reads a single value, so exactly one clip is expected.
        count(5, 5);
        awaitRunningThenRun(1000);
        assertEquals(1, host.played.size());
        assertTrue(isWav(host.played.get(0)));
        press("清除设计");
        // Clearing the design leaves slot 2 empty.
        assertNull(OnlineTts.mimoDesignSlot(RuntimeEnvironment.getApplication(), 2));
    }

    @Test
    public void onlineTestPlaysTheSynthesizedAudio() throws Exception {
        open();
        type(screen, "Fish API 钥匙", KEY);
        Host.<Switch>find(screen, "在线朗读").setChecked(true);
        press("试听");
        // 试听 plays outside the counting clock, so the test waits for one clip to arrive instead of
        // calling run.
        host.await(() -> host.played.size() == 1);
        assertTrue(isMp3(host.played.get(0)));
        assertFalse(host.pool().wasResourcePlayed(R.raw.full0_3));
    }

    @Test
    public void fishSettingsAreKeptAndSentWithStart() {
        open();
        Context app = RuntimeEnvironment.getApplication();
        Spinner models = Host.find(screen, "Fish 模型");
        // Paid models carry the （付费） suffix in their label: position 2 has it and position 0 does
        // not.
        assertTrue(models.getAdapter().getItem(2).toString().endsWith("（付费）"));
        assertFalse(models.getAdapter().getItem(0).toString().endsWith("（付费）"));
        pick("Fish 模型", 2);
        // Position BUILTIN_IDS.length is the first entry after the built-in voices, which the
        // assertions below show to be custom slot 0.
        pick("Fish 音色", OnlineTts.BUILTIN_IDS.length);
        press("编辑音色");
        fillSlotDialog("老王", "", "ID");
        // A blank ID is refused: the slot stays empty and a toast explains why.
        assertNull(OnlineTts.customSlot(app, 0));
        assertEquals("名称和ID都要填写", ShadowToast.getTextOfLatestToast());
        press("编辑音色");
        fillSlotDialog("老王", "abc123", "ID");
        assertArrayEquals(new String[]{"老王", "abc123"}, OnlineTts.customSlot(app, 0));
        assertEquals("abc123", OnlineTts.selectedVoiceId(app));

        // The click is made without run(0), so the start intent can be read straight from the
        // queue of started services; it carries the custom voice id, the model "s3-pro" chosen at
        // position 2, and the Fish provider.
        Host.<Button>find(screen, "开始").performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("abc123", start.getStringExtra("onlineVoiceId"));
        assertEquals("s3-pro", start.getStringExtra("onlineModel"));
        assertEquals(OnlineTts.PROVIDER_FISH, start.getStringExtra("onlineProvider"));

        press("清除音色");
        assertNull(OnlineTts.customSlot(app, 0));
        // Clearing the custom voice that is selected makes the first built-in voice the selection.
        assertEquals(OnlineTts.BUILTIN_IDS[0], OnlineTts.selectedVoiceId(app));
        pick("Fish 音色", 0);
        press("清除音色");
        // Clearing is refused while a built-in voice is selected.
        assertEquals("内置音色不能清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void migrationKeepsAStoredCustomVoice() {
        // A stored JSON list of voices with n and i keys, plus a selected id, must come through
        // opening the screen as custom slot 0 and stay selected.
        prefs().edit().putString(OnlineTts.PREF_VOICES, "[{\"n\":\"老王\",\"i\":\"abc\"}]")
                .putString(OnlineTts.PREF_ONLINE_VOICE_ID, "abc").commit();
        open();
        assertArrayEquals(new String[]{"老王", "abc"}, OnlineTts.customSlot(RuntimeEnvironment.getApplication(), 0));
        assertEquals("abc", OnlineTts.selectedVoiceId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void migrationReplacesARemovedBuiltinVoice() {
        // The migrated flag is already set, and the stored id is, as the test's name says, a
        // built-in voice that was removed; opening the screen must still replace it with
        // BUILTIN_IDS[0].
        prefs().edit().putBoolean("ver31_migrated", true)
                .putString(OnlineTts.PREF_ONLINE_VOICE_ID, "4f201abba2574feeae11e5ebf737859e").commit();
        open();
        assertEquals(OnlineTts.BUILTIN_IDS[0], OnlineTts.selectedVoiceId(RuntimeEnvironment.getApplication()));
    }
}
