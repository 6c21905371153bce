package com.zalratia.disney;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ParkApiServer;

/**
 * Starts the app as a user would, under Robolectric, against the stand-in API server:
 *
 *   mvn -q test-compile exec:exec@run-app
 *
 * main() starts stubserver.ParkApiServer on a free loopback port over the data file (property
 * parks.data, default stubs/server/parks.json), points the app at it (parks.api.url), and runs the
 * method below through Robolectric's runner, which creates the Application named in the manifest.
 * The method opens the launcher Activity, runs the main looper while the data load, prints the
 * texts on screen and saves a PNG of the screen (property runapp.out, default target/run-app.png).
 * Not a Surefire test (no "Test" in the name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    public static void main(String[] args) throws Exception {
        ParkApiServer server = new ParkApiServer(new File(System.getProperty("parks.data", "stubs/server/parks.json")));
        server.start(0);
        System.setProperty("parks.api.url", server.url());
        System.out.println("stand-in server: " + server.url());
        Result r;
        try {
            r = new JUnitCore().run(Request.method(RunApp.class, "launch"));
        } finally {
            server.stop();
        }
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "RunApp: OK" : "RunApp: FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        // The data come over the network on background threads: run the main looper until the
        // screen has settled (a few seconds of real time at most), then let the one-second
        // spinner end run.
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15_000;
        String before = "";
        int stable = 0;
        while (System.currentTimeMillis() < end && stable < 10) {
            looper.idle();
            Thread.sleep(100);
            String now = texts(activity.getWindow().getDecorView());
            stable = now.equals(before) ? stable + 1 : 0;
            before = now;
        }
        looper.idleFor(Duration.ofMillis(1500));

        System.out.println("Application: " + app.getClass().getName() + ", launcher: " + cls.getName());
        System.out.println("--- texts on screen ---");
        System.out.print(texts(activity.getWindow().getDecorView()));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("runapp.out", "target/run-app.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The non-empty texts inside the window's visible area, in tree order, one a line. */
    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
