package com.norvarix.dumiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric: hands each started service Intent to one
 * CountingService, completes its SoundPool loads as a device would, lets the main looper's clock
 * run, decodes what the online player is handed (it keeps the bytes), and keeps every STATE
 * broadcast.
 */
final class Host {
    final Application app;
    final CountingService service;
    final List<Intent> states = new ArrayList<>();
    /** 在线播放器每次拿到的音频文件内容。 */
    final List<byte[]> played = new ArrayList<>();

    Host(Application app) {
        this.app = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(CountingService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        service = Robolectric.buildService(CountingService.class).create().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : app.getCacheDir().listFiles()) {
                if (!f.getName().startsWith("online_tts_")) continue;
                try {
                    played.add(Files.readAllBytes(f.toPath()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(600, 0);
        });
    }

    /** 在线合成在后台线程真实地跑：不推进时钟，只交付已投递的任务，直到条件成立。 */
    void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until) {
            run(0);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Starts stubs/TtsServer on the port of the dumiao.fish.url setting (or the one given) and
     * waits until it listens.
     */
    /** dumiao.fish.url 设置里的端口。 */
    static int stubPort() throws Exception {
        return new URL(System.getProperty("dumiao.fish.url")).getPort();
    }

    static Process startStub(String key, int port, String... more) throws Exception {
        if (port == 0) port = stubPort();
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/TtsServer.java", String.valueOf(port), key));
        command.addAll(List.of(more));
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-" + port + ".log")).start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new IllegalStateException("stub did not start");
    }

    /** 设备上的 SoundPool 逐个加载完成：每个 raw 资源回调一次成功。 */
    void completeLoads() {
        ShadowSoundPool pool = pool();
        for (Field f : R.raw.class.getFields()) {
            pool.notifyResourceLoaded(ReflectionHelpers.getStaticField(f), true);
        }
        run(0);
    }

    ShadowSoundPool pool() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(service, "soundPool"));
    }

    /** 把已启动的服务 Intent 依次交给服务，并按 50ms 一步推进主线程时钟。 */
    void run(long ms) {
        long left = ms;
        do {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(next, 0, 1);
            }
            long step = Math.min(50, left);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            left -= step;
        } while (left > 0 || shadowOf(app).peekNextStartedService() != null);
    }

    void send(Intent intent) {
        app.startService(intent.setClass(app, CountingService.class));
        run(0);
    }

    Intent last() {
        return states.get(states.size() - 1);
    }

    int state() {
        return last().getIntExtra("state", -1);
    }

    int value() {
        return last().getIntExtra("value", -1);
    }

    /** 各次 tick 广播读到的数值。 */
    List<Integer> ticks() {
        List<Integer> out = new ArrayList<>();
        for (Intent i : states) if ("tick".equals(i.getStringExtra("event"))) out.add(i.getIntExtra("value", -1));
        return out;
    }

    /** 按内容描述（字段的标签）找界面上的控件，没有再按文字找。 */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, String label) {
        View found = find(view, label, true);
        return (T) (found != null ? found : find(view, label, false));
    }

    private static View find(View view, String label, boolean byDescription) {
        CharSequence s = byDescription ? view.getContentDescription()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        if (s != null && label.contentEquals(s)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, byDescription);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 界面上可见的文字，按树的顺序。 */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
