/*
 * Writes solid-colour 400×300 PNGs into the app's files directory and opens MediaViewerActivity on
 * them through the "paths" and "index" extras. Each test then renders the decor view into a
 * 480×800 bitmap and polls one pixel on row 400. Between polls it idles the main looper, so work
 * the viewer posts back to it can take effect. The first test also checks the position label shown
 * for the second of two photos.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The viewer opens the photo the chat points at, among the chat's photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewerTest {

    /**
     * Index 1 picks the second path, so the label must read "2 из 2" and the pixel at x = 240 must
     * be blue. That pixel sits at the centre of the 480×800 frame, a point the test expects the
     * shown photo to cover.
     */
    @Test
    public void showsChosenPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String red = photo(app, "red.png", Color.RED), blue = photo(app, "blue.png", Color.BLUE);
        MediaViewerActivity a = Robolectric.buildActivity(MediaViewerActivity.class, new Intent(app, MediaViewerActivity.class)
                .putExtra("paths", new String[] {red, blue}).putExtra("index", 1)).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(ServersTest.textView(root, "2 из 2"));
        await(root, 240, Color.BLUE);
    }

    @Test
    public void fitsASmallPhotoToTheViewWidth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String green = photo(app, "green.png", Color.GREEN);   // 400×300 in a 480×800 view: 480×360
        MediaViewerActivity a = Robolectric.buildActivity(MediaViewerActivity.class, new Intent(app, MediaViewerActivity.class)
                .putExtra("paths", new String[] {green})).setup().get();
        // x = 475 lies past the photo's own 400-pixel width. The pixel is therefore green only if
        // the viewer scaled the photo up: 480 / 400 = 1.2.
        await(a.getWindow().getDecorView(), 475, Color.GREEN);
    }

    /** Waits until the pixel at (x, 400) of the drawn screen has the colour. */
    private static void await(View root, int x, int color) throws Exception {
        // The deadline is 20 s. Each round sleeps 20 ms and then runs whatever was posted to the
        // main looper, so a photo that finishes loading gets drawn on the next poll. Once the
        // deadline passes, assertTrue fails with "photo not shown".
        long until = System.currentTimeMillis() + 20_000;
        while (pixel(root, x) != color) {
            assertTrue("photo not shown", System.currentTimeMillis() < until);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fills a 400×300 ARGB bitmap with one colour and saves it as PNG under the given name. It
     * returns the absolute path that the tests pass in "paths".
     */
    private static String photo(Application app, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f.getAbsolutePath();
    }

    private static int pixel(View root, int x) {
        // Measures and lays out at exactly 480×800 on every call. This keeps the pixel coordinates
        // the tests use tied to one fixed frame size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws into a fresh bitmap on each call, so no earlier frame can leave a stale pixel
        // behind.
        root.draw(new Canvas(shot));
        return shot.getPixel(x, 400);
    }
}
