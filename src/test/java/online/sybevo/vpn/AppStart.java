/*
 * Runs as a JUnit test that brings up one app screen under Robolectric with native graphics,
 * prints its visible texts and writes a 720×1280 PNG of it. serve runs once before start: it
 * starts a StubServer and calls the static install(StubServer) of each compiled class whose file
 * name ends in Routes.class in the stubs test-classes folder. start then opens the launcher
 * activity or the one named by the screen property, and lets posted work run for about 1.5
 * seconds. After that it dumps the text tree and draws the decor view into a bitmap.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import online.sybevo.stubs.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not part of the test run): mvn test -Dtest=AppStart [-Dscreen=ChatActivity].
 * Starts the stand-in server with every *Routes of online.sybevo.stubs, lets Robolectric create
 * VpnApp from the manifest, opens the launcher screen (or the named one), prints the texts on
 * screen and writes target/appstart-<Screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @BeforeClass public static void serve() throws Exception {
        StubServer server = StubServer.start();
        // The path is relative to the working directory, so the command has to run from the module
        // root. If the folder is absent, list returns null and no routes are installed.
        File dir = new File("target/test-classes/online/sybevo/stubs");
        String[] names = dir.list((d, n) -> n.endsWith("Routes.class"));
        for (String n : names == null ? new String[0] : names) {
            // A file such as XRoutes.class becomes online.sybevo.stubs.XRoutes. install is invoked
            // with a null receiver, so it must be static and take a StubServer, or the reflective
            // call throws.
            Class<?> c = Class.forName("online.sybevo.stubs." + n.replace(".class", ""));
            c.getMethod("install", StubServer.class).invoke(null, server);
        }
    }

    @Test public void start() throws Exception {
        // An empty property means the launcher screen. Otherwise it is a simple class name in
        // online.sybevo.vpn, for example -Dscreen=ChatActivity.
        String screen = System.getProperty("screen", "");
        Intent open;
        if (screen.isEmpty()) {
            open = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        } else {
            open = new Intent(RuntimeEnvironment.getApplication(),
                    Class.forName("online.sybevo.vpn." + screen));
        }
        // Both branches are resolved through the intent's component, so one builder call serves
        // either case. The cast is unchecked because Class.forName yields Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(open.getComponent().getClassName());
        // visible() attaches the window, which the decor view needs before it is measured and
        // drawn below.
        Activity a = Robolectric.buildActivity(cls, open).setup().visible().get();
        // Let the screen's background work answer, then run what it posted.
        for (int i = 0; i < 15; i++) {
            // Fifteen rounds of a 100 ms sleep followed by a looper idle give roughly 1.5 seconds.
            // Answers that arrive later are not in the dump or the picture.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = a.getWindow().getDecorView();
        System.out.println("=== " + cls.getSimpleName() + " (приложение: "
                + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")");
        print(root);

        // EXACTLY specs fix the size at 720×1280 whatever display Robolectric reports. The layout
        // bounds and the bitmap use the same numbers, so the whole view fits the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File png = new File("target/appstart-" + cls.getSimpleName() + ".png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("=== снимок: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that skips any view not VISIBLE together with its whole subtree. Each
     * non-empty TextView text is printed, prefixed by its id name when the view has a positive id.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String id = v.getId() <= 0 ? "" : idName(v) + ": ";
                System.out.println(id + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }

    /**
     * An id with no resource entry makes getResourceEntryName throw. The raw number prefixed with
     * # is printed instead.
     */
    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + v.getId();
        }
    }
}
