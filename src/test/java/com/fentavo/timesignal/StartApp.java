/*
 * Runs the app's launch from the launcher intent to the screen it opens, and saves a PNG of that
 * screen. LaunchActivity runs until it finishes; the activity it started next is then built by
 * class name from the same intent, and screenshot draws it with any showing dialog on top. Native
 * graphics mode and the w400dp-h880dp qualifier give real pixels at a fixed size. The calendar
 * server is stopped in finally even when a step fails.
 */
package com.fentavo.timesignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host and the holiday
 * calendar stand-in on 127.0.0.1, and saves a screenshot of the screen it lands on.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = AppHost.startCalendar();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, LaunchActivity.class.getName());
            Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
            // Waits up to ten seconds for LaunchActivity to finish its first-launch work.
            AppHost.runUntil(launch::isFinishing);

            Intent next = shadowOf(app).getNextStartedActivity();
            // The class comes from the intent's component, so the test follows whichever screen
            // LaunchActivity chose.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> main = Robolectric.buildActivity(nextClass, next).setup();
            AppHost.idle();

            // The file name carries the screen's simple class name. The path is relative to the
            // working directory and made absolute for the printed line.
            File file = new File("target/screenshot-" + nextClass.getSimpleName() + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                screenshot(main.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop(0);
        }
    }

    /** The activity's window with the dialog it shows, dimmed behind and centred, on top. */
    static Bitmap screenshot(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is drawn, and only while it is showing. The screen is dimmed with
        // 0x99000000, which is black at 153/255, about 60 percent. The dialog is centred by
        // shifting the canvas by half the difference in width and height.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }
}
