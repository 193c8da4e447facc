/*
 * Launches the app once and records the first screen. The main looper is idled in short real-time
 * steps so that network replies land. Then one bitmap the size of the decor view takes the window,
 * a dim layer and each showing dialog centred on top. collectTexts walks the same views in the
 * same order, so the text file lists texts in drawing order.
 */
package com.obrilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obrilia.app.player.listening.VideoPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.api.ApiStubServer;

/**
 * Starts the app as a user would (not a test; run it with `mvn -B -o test -Dtest=AppStart`): the API
 * stand-in, then the manifest's launcher activity under Robolectric. Writes what the first screen shows
 * to target/start-screen.png (the window and any dialog over it) and its visible texts to
 * target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before the activity is built so its first requests have an answer; the finally
        // block stops it even when launching throws.
        ApiStubServer server = ApiStubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // No listening playback runs, so the mini player's bind (flags 0) gets no answer.
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, VideoPlaybackService.class));
            // The launcher activity declared in the manifest decides what is started; asSubclass
            // fails at once if that class is not an Activity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            // Each round runs all queued main-thread work and then sleeps 10 ms of real time so
            // the network threads can answer; 300 rounds come to about 3 s.
            for (int i = 0; i < 300; i++) { // about 3 s for the stand-in's replies
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size after setup(), so the window must
            // have been measured by then.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            // Only a FragmentActivity can hold the DialogFragments looked for here; any other
            // activity yields just the window picture.
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                    // Skips fragments that are not dialogs and dialogs that are hidden or not yet
                    // created.
                    if (dialog == null || !dialog.isShowing()) continue;
                    View d = dialog.getWindow().getDecorView();
                    // Alpha 102 of 255 (about 40 %) dims everything drawn so far, including any
                    // earlier dialog.
                    canvas.drawARGB(102, 0, 0, 0);
                    canvas.save();
                    // Centres the dialog: for a root 1600 px wide and a dialog 1000 px wide, x is
                    // shifted by 300; save and restore keep the shift from reaching the next
                    // dialog.
                    canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                    d.draw(canvas);
                    canvas.restore();
                    collectTexts(d, texts);
                }
            }
            // Relative to the working directory, which under mvn is the project directory.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Files.write(new File("target/start-screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
            System.out.println("First screen (target/start-screen.png), visible texts:\n" + texts);
        } finally {
            server.stop();
        }
    }

    /**
     * Collects text depth-first in child order. A view that is not shown, by itself or through a
     * hidden ancestor, is skipped with its whole subtree.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        // Buttons and EditTexts are TextViews too, so their labels and entered text are collected;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
