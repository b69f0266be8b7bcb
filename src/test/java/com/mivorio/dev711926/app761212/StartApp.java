/*
 * Builds the named screen and gives its background work about three seconds to settle by pumping
 * the host. It then walks the window's view tree for texts and renders the window into a fixed 480
 * by 800 bitmap.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's start under Robolectric, its host here: opens the launcher screen, or the screen
 * named by -Dscreen, with the services and a local server for the shipped remote hosts, prints
 * the texts the screen shows and writes a PNG of it to target/screen-NAME.png. It is not one
 * of the tests: the README's start command runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * An RSS feed with two episodes whose enclosures are audio/mpeg files, served at /feed.xml
     * before the screen is built.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Example Podcast</title>"
            + "<item><title>Episode 1</title><description>The first episode</description>"
            + "<enclosure url=\"http://podcast.example.org/episode1.mp3\" type=\"audio/mpeg\" length=\"1000\"/></item>"
            + "<item><title>Episode 2</title><description>The second episode</description>"
            + "<enclosure url=\"http://podcast.example.org/episode2.mp3\" type=\"audio/mpeg\" length=\"1000\"/></item>"
            + "</channel></rss>";

    @Test
    public void start() throws Exception {
        // Without -Dscreen the Dashboard_000 screen opens. The name must be a simple class name in
        // this test's package, or Class.forName throws; a class that does not extend Activity
        // makes asSubclass throw ClassCastException.
        String name = System.getProperty("screen", "Dashboard_000");
        AppHost host = new AppHost();
        host.serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
        try {
            Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The playlist managers work on their own threads; their broadcasts arrive meanwhile.
            for (int i = 0; i < 30; i++) {
                // Thirty rounds of pump followed by a 100 ms sleep give roughly three seconds for
                // those broadcasts to be handled.
                host.pump();
                Thread.sleep(100);
            }
            host.play(100);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + name + ":");
            printTexts(root);
            // Measuring and laying out at exactly the bitmap's size means the whole window is
            // drawn into it at the size of the picture.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen-" + name + ".png");
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality of 100 has no effect on the picture.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            // The host is closed even when the screen fails to build or draw.
            host.close();
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view cuts off its whole subtree, so texts inside it are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so only lines with content appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
