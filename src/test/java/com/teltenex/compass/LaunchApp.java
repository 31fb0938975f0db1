/*
 * Drives the app from its launcher entry through its first two screens under Robolectric with
 * native graphics. start() renders the splash with its dialog, taps a dialog button, then builds
 * MainActivity from the intent the splash started. show() prints each screen's visible text and
 * saves a numbered PNG, and print() walks the view tree depth first.
 */
package com.teltenex.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the launcher activity as Android does, prints what each screen shows and
 * writes a screenshot of it under target/. The first screen's dialog is answered with "all
 * functions", which opens the compass page. Run with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Called before any activity is built, so whatever it prepares is in place when the splash
        // starts.
        AppRun.backend();
        // An ACTION_MAIN intent with the launcher category, aimed at SplashActivity, is the intent
        // a device launch would deliver.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.teltenex.compass", SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Taken right after setup, so this is the dialog the splash showed while starting; show()
        // draws it over the splash.
        Dialog dialog = ShadowDialog.getLatestDialog();
        show("launcher", splash, dialog);
        dialog.findViewById(R.id.tv_open_all_function).performClick();
        // MainActivity is built from the intent the splash actually started, so its component and
        // extras come from the app, not the test.
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        show("compass page", main, null);
    }

    /**
     * Shared by every show() call and never reset; the pre-increment makes the first screen number
     * 1, which also names screen-1.png.
     */
    private static int screens;

    private static void show(String name, Activity activity, Dialog dialog) throws Exception {
        System.out.println("== Screen " + (++screens) + ": " + name + " (" + activity.getClass().getSimpleName() + ")");
        View root = activity.getWindow().getDecorView();
        print(root);
        // Sized to the laid-out decor view; Bitmap.createBitmap rejects a zero width or height, so
        // the activity must be set up first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            // A dialog has its own window, outside the activity's decor view, so its text and
            // pixels are taken separately.
            View window = dialog.getWindow().getDecorView();
            print(window);
            canvas.drawColor(0x99000000);
            // Centers the dialog: for a 1080 by 1920 screen and a 900 by 600 dialog the canvas
            // moves by 90 and 660 first.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/screen-" + screens + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view with no visible area is skipped with its whole subtree, so gone views and their
        // children print nothing.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
