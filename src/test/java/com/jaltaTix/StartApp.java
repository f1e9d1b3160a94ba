/*
 * Configures StubServer, starts the app through MenuTestSupport.start, then pumps the main looper
 * long enough for background loads to post their results. The window's decor view is then measured
 * and laid out at the display size, so its visible texts can be dumped in tree order and a bitmap
 * drawn. Both outputs come from the same laid-out tree, so the text dump and the image show the
 * same state.
 */
package com.jaltaTix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app from MainActivity against the stand-in server and writes what the screen shows:
 * target/start/screen.txt (the texts shown) and target/start/screen.png (the window drawn).
 * -Dtemplate=1..4 picks the business's template, -Dmenu=Menu|MenuGrid its menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
        String template = System.getProperty("template", "1");
        // The template and menu are set before MenuTestSupport.start, so the app reads them when
        // it starts.
        StubServer.setTemplate(template, System.getProperty("menu", "Menu"));
        BaseActivity host = MenuTestSupport.start();
        // images and theme icons arrive from the server on background threads
        for (int i = 0; i < 100; i++) {
            // 100 rounds of a main-looper idle plus a 30 ms sleep give background work about 3
            // seconds. Each idle runs whatever those threads have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }

        // Defaults to target/start and can be changed with -Dstart.out. mkdirs does nothing
        // harmful when the folder already exists.
        File dir = new File(System.getProperty("start.out", "target/start"));
        dir.mkdirs();
        View decor = host.getWindow().getDecorView();
        int w = host.getResources().getDisplayMetrics().widthPixels;
        int h = host.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY forces the decor to the display size: 360x640 dp at xhdpi (density 2) gives
        // 720x1280 px.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            // The first line names the activity class that is showing; the texts follow in tree
            // order.
            out.println(host.getClass().getName());
            texts(decor, out);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Draws the tree laid out above; GraphicsMode NATIVE makes the canvas hold real pixels.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Wrote " + dir.getAbsolutePath() + "/screen.txt and screen.png");
    }

    /**
     * Walks the tree depth-first, parent before children. It returns early for a hidden or fully
     * transparent view, so nothing under it is printed either. Buttons are TextViews, so their
     * labels print too; empty texts are skipped.
     */
    private static void texts(View v, PrintWriter out) {
        if (!v.isShown() || v.getAlpha() == 0)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
