/*
 * Loads one SVG from StubServer through ImageLoader.loadSvg into an ImageView. The test then
 * checks the bitmap's pixel size, the tint at its centre, a clear corner, and the copy written to
 * local storage.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import devTools.ImageLoader;
import devTools.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * NATIVE graphics mode makes Robolectric really rasterise the bitmap, so getPixel reads the drawn
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /** Every screen tints its theme icons through this; no screen test reads an icon's size or colour. */
    @Test
    public void themeSvgIsDrawnAtItsSizeInTheGivenColour() {
        StubServer.ensureStarted();
        Context ctx = RuntimeEnvironment.getApplication();
        final ImageView view = new ImageView(ctx);
        new ImageLoader(ctx).loadSvg(Utils.getValue("paptapUrl", ctx) + "/templates/classic/left.svg", "left.svg", view,
                "theme/classic", "#FF0000", 16, 16);

        // loadSvg returns before the image is set, so await idles the main looper until the
        // drawable becomes a BitmapDrawable.
        MenuTestSupport.await(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 16 is in dp: at density 1.0 the bitmap is 16 px square, and at 2.0 it is 32.
        int side = Math.round(16 * ctx.getResources().getDisplayMetrics().density);
        assertEquals(side, bitmap.getWidth());
        assertEquals(side, bitmap.getHeight());
        // left.svg is a triangle pointing left: its middle takes the colour, a corner stays clear.
        assertEquals(Color.RED, bitmap.getPixel(side / 2, side / 2));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        // The downloaded SVG is kept under filesDir, in the folder and file name passed to
        // loadSvg: theme/classic/left.svg.
        assertTrue(new File(ctx.getFilesDir(), "theme/classic/left.svg").length() > 0);
    }
}
