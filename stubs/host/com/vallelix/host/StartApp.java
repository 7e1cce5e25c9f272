/*
 * The start runner (README: "Start the app"): starts the stand-in server with its seed data,
 * points the app at it and launches the app as Android would, then saves a PNG of each screen
 * shown in target/ and prints its visible text. With -Dstart.user and -Dstart.password it goes on
 * like a person: sign in, choose a network (-Dstart.network, else the first), main screen. Run by
 * name only; it is not one of the tests.
 */
package com.vallelix.host;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import nl.vallelix.spar.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screen;

    @Test
    public void start() throws Exception {
        try (StubServer server = StubServer.start()) {
            AppHost.pointAppAt(server);
            Activity activity = show(AppHost.start(AppHost.launcherIntent()));
            String user = System.getProperty("start.user");
            if (user == null || user.isEmpty()) return;

            click(activity, R.id.launcher_login_button);
            activity = show(AppHost.follow());
            ((TextView) activity.findViewById(R.id.saml_login_username)).setText(user);
            click(activity, R.id.saml_next_button);
            activity = show(AppHost.follow());
            if (activity.findViewById(R.id.login_password) != null) {
                ((TextView) activity.findViewById(R.id.login_password)).setText(System.getProperty("start.password", ""));
                click(activity, R.id.login_button);
                Activity next = AppHost.follow();
                if (next == null) {
                    show(activity);
                    return;
                }
                activity = show(next);
            }
            RecyclerView networks = activity.findViewById(R.id.network_list);
            if (networks != null && networks.getChildCount() > 0) {
                View row = networks.getChildAt(0);
                String wanted = System.getProperty("start.network");
                for (int i = 0; wanted != null && i < networks.getChildCount(); i++) {
                    if (wanted.equals(((TextView) networks.getChildAt(i)).getText().toString())) row = networks.getChildAt(i);
                }
                row.performClick();
                AppHost.idle();
            }
            Activity next;
            while ((next = AppHost.follow()) != null) activity = show(next);
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private Activity show(Activity activity) throws Exception {
        String png = screen == 0 ? "target/start-screen.png" : "target/start-screen-" + screen + ".png";
        screen++;
        AppHost.screenshot(activity, png);
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + png + ")");
        for (String text : AppHost.visibleText(activity)) System.out.println(text);
        return activity;
    }
}
