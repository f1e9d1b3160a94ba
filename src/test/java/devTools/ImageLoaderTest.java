package devTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String base;

    @Before
    public void startServer() {
        StubServer.ensureStarted();
        base = Utils.getValue("paptapUrl", ctx);
    }

    /** Lets the loader's threads finish and the main thread set what they hand over. */
    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no image was set", view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void serverImageIsSetAndKeptInItsFolder() throws Exception {
        ImageView view = new ImageView(ctx);
        new ImageLoader(ctx).loadImage(base + "/bizImages/logo.png", ctx, view, "bizImages/test", 300, 150, true);

        Bitmap bitmap = awaitBitmap(view);
        assertEquals(96, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        assertTrue(new File(ctx.getFilesDir(), "bizImages/test/logo.png").length() > 0);
    }

    @Test
    public void themeSvgIsDrawnAtItsSizeInTheGivenColour() throws Exception {
        ImageView view = new ImageView(ctx);
        new ImageLoader(ctx).loadSvg(base + "/templates/classic/left.svg", "left.svg", view, "theme/classic",
                "#FF0000", 16, 16);

        Bitmap bitmap = awaitBitmap(view);
        int side = Math.round(16 * ctx.getResources().getDisplayMetrics().density);
        assertEquals(side, bitmap.getWidth());
        assertEquals(side, bitmap.getHeight());
        // left.svg is a triangle pointing left: its middle takes the colour, a corner stays clear.
        assertEquals(Color.RED, bitmap.getPixel(side / 2, side / 2));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertTrue(new File(ctx.getFilesDir(), "theme/classic/left.svg").length() > 0);
    }

    @Test
    public void pickedPictureIsInTheViewWhenTheCallReturns() throws Exception {
        // BaseActivity.onPickedImage reads the view's BitmapDrawable right after this call.
        File picture = new File(ctx.getCacheDir(), "picked.png");
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        ImageView view = new ImageView(ctx);
        new ImageLoader(ctx).loadImage(Uri.fromFile(picture), ctx, view, true, 200, 200);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(100, 100));
    }
}
