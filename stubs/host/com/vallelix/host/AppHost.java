/*
 * The host's part of running the app under Robolectric (the start runner and the tests use it):
 * points the app at the stand-in server through its own environment setting, starts activities
 * as Android would (the manifest's launcher, then whatever the app starts), and reports a screen
 * as a PNG and its visible text.
 */
package com.vallelix.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelix.EnvironmentRepository;
import com.vallelix.VallelixApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class AppHost {
    private AppHost() {
    }

    public static VallelixApplication app() {
        return (VallelixApplication) RuntimeEnvironment.getApplication();
    }

    /** Chooses the server as the app's custom environment, as the environment chooser does. */
    public static void pointAppAt(StubServer server) {
        AndroidKeyStoreStandIn.install();
        VallelixApplication app = app();
        new EnvironmentRepository(app.getSharedPreferences("VallelixSharedPreferences", Context.MODE_PRIVATE))
                .storeEnvironment(EnvironmentRepository.custom(server.baseUrl()));
        app.initComponent();
    }

    /** The intent Android's home screen sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Context app = app();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the activity that the intent names and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity that the app asked for, or returns null when it asked for none. */
    public static <T extends Activity> T follow() {
        Intent next = Shadows.shadowOf(app()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** Runs what is queued on the main thread, and waits a moment for background work to post back. */
    public static void idle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text of every shown TextView (buttons included), top to bottom. */
    public static List<String> visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    public static List<String> visibleText(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
