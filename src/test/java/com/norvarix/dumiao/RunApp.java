package com.norvarix.dumiao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way its host would and presses the buttons named in the system property
 * {@code press} ("开始:4,暂停:2,继续:3": a button's text and the seconds of clock after it; a step
 * "label=text" types into the field of that label first, e.g. "Fish API 钥匙=KEY"), then
 * prints what the screen shows and saves it as target/screen.png when native graphics draw here.
 * Left out of the plain test run; started with {@code -Dtest=RunApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        host.run(0);
        host.completeLoads();
        for (String step : System.getProperty("press", "开始:4").split(",")) {
            if (step.contains("=")) {
                String[] field = step.trim().split("=", 2);
                EditText edit = Host.find(screen, field[0]);
                if (edit == null) throw new IllegalArgumentException("没有字段：" + field[0]);
                edit.setText(field[1]);
                continue;
            }
            String[] parts = step.trim().split(":");
            View button = Host.find(screen, parts[0]);
            if (button == null) throw new IllegalArgumentException("没有按钮：" + parts[0]);
            button.performClick();
            // 在线合成在后台真实进行：缓冲中先等它完成
            host.await(() -> host.states.isEmpty() || host.state() != CountingService.STATE_BUFFERING);
            host.run(parts.length > 1 ? Math.round(Double.parseDouble(parts[1]) * 1000) : 0);
            System.out.println("按下 " + parts[0] + " → 读到 " + host.ticks() + "，在线音频 " + host.played.size() + " 段");
        }
        System.out.println("界面：" + String.join(" | ", Host.texts(screen)));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("截图：target/screen.png");
        } catch (Throwable e) {
            System.out.println("未能截图：" + e);
        }
    }
}
