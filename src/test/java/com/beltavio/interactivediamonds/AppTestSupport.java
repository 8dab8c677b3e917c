/*
 * Static helpers that the activity tests share. serveConfig writes the given lines as the config
 * file into a fresh temporary directory, beside copies of ConfigServer's PNG images, and points
 * ConfigServer there. idleUntil drives the main looper while the app's own threads keep working.
 * The log helpers read what ShadowLog recorded under the Analytics and Ads tags. The dialog
 * helpers find a showing dialog by the text of a view inside it, and click through the consent
 * form and the interstitial.
 */
package com.beltavio.interactivediamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import configserver.ConfigServer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the tests share: the config stand-in, the main looper, the dialogs and the analytics hits. */
final class AppTestSupport {
    /**
     * Path of the config file relative to the served root. serveConfig writes to it, and one test
     * also serves it as an icon URL whose data is not an image.
     */
    static final String CONFIG = "_android_sets/main_config_interactive_diamonds.pcfg";
    static final String ICON = "https://config.example/_android_sets/icons/ruby_hearts.png";
    static final String SPLASH_IMAGE = "https://config.example/_android_sets/splash/neon_rings.png";

    private AppTestSupport() {
    }

    /** Serves a config of these lines, beside the stand-in's images. */
    static void serveConfig(String... lines) throws IOException {
        Path images = ConfigServer.FILES;
        // Each call gets a new directory, so no config from an earlier call remains in it.
        Path root = Files.createTempDirectory("config");
        try (Stream<Path> files = Files.walk(images)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string rather than as a Path lets it join root
                // even when the two paths belong to different file systems.
                Path copy = root.resolve(images.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else if (file.toString().endsWith(".png")) {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // With no lines the file is empty, which the tests use to keep the app's default buttons.
        Files.write(root.resolve(CONFIG), List.of(lines));
        // root is assigned before start, so the server started here answers from the new
        // directory.
        ConfigServer.root = root;
        ConfigServer.start();
    }

    /** Runs the main looper until the condition holds, letting the app's own threads run too. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds with a 20 ms sleep each, about 10 s plus the idle time,
        // before failing. The check runs right after idle, so a condition that already holds
        // returns without any sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Collects what the app's threads throw and leave uncaught from now on. */
    static List<Throwable> uncaught() {
        // A copy-on-write list, because the handler adds to it on the dying thread while the test
        // thread reads it.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // This replaces the JVM-wide default handler, so it also collects throws from threads it
        // did not start. It stays installed after the test until the next call replaces it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            thrown.add(e);
            e.printStackTrace();
        });
        return thrown;
    }

    /** What the stand-ins logged under this tag, oldest first. */
    private static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    static List<String> hits() {
        return logs("Analytics");
    }

    static long countTracked(String category, String action) {
        // For example, category "IDiamonds Main Buttons" and action "'Settings' clicked" build the
        // suffix "&ec=IDiamonds Main Buttons, &ea='Settings' clicked}". Only hits that end with
        // exactly that pair are counted.
        String event = "&ec=" + category + ", &ea=" + action + "}";
        return hits().stream().filter(hit -> hit.endsWith(event)).count();
    }

    static void assertTracked(String category, String action) {
        // Exactly one matching hit is required, so a duplicate hit fails just as a missing one
        // does. The failure message lists every hit.
        assertEquals(hits().toString(), 1, countTracked(category, action));
    }

    static List<String> adLogs() {
        return logs("Ads");
    }

    /** The showing dialog that holds a view with this text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        // contentEquals compares by characters against any CharSequence, spanned text included,
        // and the whole text must match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first, so the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the consent form with the option of this label. */
    static void chooseConsent(String option) throws InterruptedException {
        idleUntil(() -> dialogWith(option) != null);
        AlertDialog form = (AlertDialog) dialogWith(option);
        // Item 0 is clicked for a label that starts with "Personalized", and item 1 for any other
        // label.
        shadowOf(form).clickOnItem(option.startsWith("Personalized") ? 0 : 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the interstitial placeholder that is showing. */
    static void closeAd() {
        Dialog ad = dialogWith("Test ad");
        assertNotNull("no interstitial is showing", ad);
        // Clicking the view that reads "Close" and then idling runs the close, along with whatever
        // the app queued in response to it.
        find(ad.getWindow().getDecorView(), "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
