package com.epson.ilabel;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app": resolves the manifest's LAUNCHER activity, starts it under Robolectric,
 * lets the splash screen's time pass, draws its window into a Bitmap and writes
 * target/screenshots/launcher.png.
 *
 * Run as a test:  mvn -q test -Dtest=LaunchApp
 * Or via main():  mvn -q test-compile exec:exec@launch   (JUnitCore in a plain JVM)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launchAndScreenshot() throws Exception {
        AppHost.prepare();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            if (c.get() instanceof MainActivity) {
                AppHost.passSplash((MainActivity) c.get());
            }
            View root = c.get().getWindow().getDecorView();
            File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "launcher.png");
            writePng(root, out);
            System.out.println("launched " + cls.getName() + ", screenshot " + out.getAbsolutePath()
                    + " (" + root.getWidth() + "x" + root.getHeight() + ", SDK " + android.os.Build.VERSION.SDK_INT + ")");
        }
    }

    static void writePng(View v, File out) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Plain main(): Robolectric needs its JUnit runner to build the sandbox, so run it through JUnitCore. */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
