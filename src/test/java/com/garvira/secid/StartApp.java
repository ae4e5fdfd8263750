/*
 * Runs the app from a cold start against a local gateway and reports the first screen a user would
 * land on. The method follows each activity start the previous screen asked for, building and
 * showing the new screen from its own intent, until a screen starts nothing more. It then lists
 * the visible texts of that screen and of any dialog still showing, and draws both into a PNG
 * under target. The collect helper walks the view tree depth first to gather those texts.
 */
package com.garvira.secid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvira.secid.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.Gateway;

/**
 * The start command (README): starts the stand-in gateway, then the app as Android does
 * (TokenApplication, then the launcher HomeActivity and the screen it goes on to), prints what the
 * first screen shows and saves a PNG of it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the gateway.port system property; without it, 0 is passed on.
        Gateway gateway = Gateway.start(Integer.getInteger("gateway.port", 0));
        System.out.println("Stand-in gateway listens on https://127.0.0.1:" + gateway.port());
        Device.installRelease();

        Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling the main looper lets posted work run, so any start the launcher queues is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null) {
            // The next screen's class is loaded by name from the intent's component, so it can be
            // built with the same intent it was started with.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().visible().get();
            ShadowLooper.idleMainLooper();
            next = shadowOf(screen).getNextStartedActivity();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was already dismissed is dropped, so neither the listing nor the picture
        // includes it.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }

        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("First screen: " + screen.getClass().getSimpleName()
                + (dialog != null ? " with a dialog" : ""));
        for (String t : texts) {
            System.out.println("  " + t);
        }

        View decor = screen.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        decor.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over a dimmed copy of the screen: for a 1080 by 1920
            // screen and a 900 by 600 dialog, the canvas moves by 90 and 660 before the dialog is
            // drawn.
            canvas.drawColor(Color.argb(100, 0, 0, 0));
            canvas.translate((png.getWidth() - d.getWidth()) / 2f, (png.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File file = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        gateway.stop();
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view is skipped together with all its children, so texts inside gone layouts
        // never appear.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Line breaks become spaces so that each text prints on one line.
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
