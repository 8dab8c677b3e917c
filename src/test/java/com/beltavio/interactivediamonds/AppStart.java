/*
 * Runs the app once under Robolectric as a launch to look at rather than a check. It starts
 * ConfigServer and takes MainActivity through setup. It then polls the main looper until a dialog
 * containing the splash text shows, or until about ten seconds pass. Next it renders the
 * activity's window, with any showing dialogs over it, into target/app-start.png. Last it clicks
 * each of the four app buttons to print its caption and the link it opened, then prints the splash
 * title and text if a splash appeared.
 */
package com.beltavio.interactivediamonds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, not a test (surefire's default run leaves it out): launches MainActivity in its
 * host, Robolectric, with the config stand-in serving, lets the app's threads and main looper run
 * until the config is applied, prints what the screen shows and writes target/app-start.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server is listening before the activity is built, so the app's config request finds
        // it from the first try.
        ConfigServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog splash = null;
        // The loop polls at most 200 times, 50 ms apart, which is about 10 s. When the config
        // offers no splash, the loop runs the full time and splash stays null.
        for (int i = 0; i < 200 && splash == null; i++) {
            Thread.sleep(50);
            // idle() runs only what is already queued on Robolectric's paused main looper. It is
            // repeated after each sleep to pick up work the app's background threads posted in the
            // meantime.
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A showing dialog counts as the splash only if its layout holds R.id.splashText.
                // If several match in one round, the last one in the shown list is kept.
                if (dialog.isShowing() && dialog.findViewById(R.id.splashText) != null) {
                    splash = dialog;
                }
            }
        }
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 is ignored for PNG, which is lossless.
            screenshot(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        int[] captions = {R.id.textButton1, R.id.textButton2, R.id.textButton3, R.id.textButton4};
        int[] buttons = {R.id.appButton1, R.id.appButton2, R.id.appButton3, R.id.appButton4};
        System.out.println("Main screen:");
        for (int i = 0; i < buttons.length; i++) {
            // Robolectric records a started activity instead of launching it.
            // getNextStartedActivity pops that record, so each button's intent is read before the
            // next click, and null means the click opened nothing.
            activity.findViewById(buttons[i]).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            System.out.println("  app button " + (i + 1) + ": " + ((TextView) activity.findViewById(captions[i])).getText()
                    + " -> " + (store == null ? "nothing opened" : store.getData()));
        }
        if (splash == null) {
            System.out.println("No splash dialog was shown.");
        } else {
            System.out.println("Splash dialog: " + shadowOf((android.app.AlertDialog) splash).getTitle()
                    + " - " + ((TextView) splash.findViewById(R.id.splashText)).getText());
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Draws the activity's window and, over it, each dialog that is showing, as the screen shows them. */
    private static Bitmap screenshot(View root) {
        // The bitmap is sized from the decor view's laid-out size. createBitmap throws if either
        // side is 0, so the window must have been laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                // Every showing dialog first dims all that was drawn so far with black at alpha
                // 128 of 255, about half. Stacked dialogs therefore dim the ones beneath them.
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                canvas.save();
                // Centres the dialog on the root. For example, a 720 px wide root and a 600 px
                // wide dialog shift it right by (720 - 600) / 2 = 60 px.
                canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                // restore drops the translation, so the next dialog is centred from the origin
                // again instead of being offset twice.
                canvas.restore();
            }
        }
        return bitmap;
    }
}
