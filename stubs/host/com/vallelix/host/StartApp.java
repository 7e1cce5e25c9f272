/*
 * The start runner (README: "Start the app"): starts the stand-in server with its seed data,
 * points the app at it and launches the app as Android would, then saves a PNG of each screen
 * shown in target/ and prints its visible text. Run by name only; it is not one of the tests.
 */
package com.vallelix.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StubServer server = StubServer.start()) {
            AppHost.pointAppAt(server);
            Activity launcher = AppHost.start(AppHost.launcherIntent());
            show(launcher, "target/start-screen.png");
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        AppHost.screenshot(activity, png);
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + png + ")");
        for (String text : AppHost.visibleText(activity)) System.out.println(text);
    }
}
