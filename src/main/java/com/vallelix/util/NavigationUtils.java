package com.vallelix.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.vallelix.VallelixApplication;
import com.vallelix.controller.externalnavigation.ExternalNavigator;
import com.vallelix.storage.repository.network.NetworkRepositoryCo;
import com.vallelix.ui.activities.LauncherActivity;
import com.vallelix.ui.activities.LoginActivity;
import com.vallelix.ui.activities.MainActivity;
import com.vallelix.ui.activities.SamlLoginActivity;
import com.vallelix.ui.activities.SelectNetworkActivity;

import nl.vallelix.spar.R;

/** Routing between the sign-in screens, the network picker and the main screen. */
public final class NavigationUtils {
    /**
     * No instances: only static helpers.
     */
    private NavigationUtils() {
    }

    /**
     * After sign-in: the main screen when a network was chosen (and is stored) before, else the network picker
     * (which opens a single network by itself). The navigator travels along.
     */
    public static void openSelectNetworkOrMainActivity(Activity activity, @Nullable ExternalNavigator navigator) {
        NetworkRepositoryCo networkRepositoryCo = ((VallelixApplication) activity.getApplication()).getAppComponent().networkRepositoryCo();
        Intent intent;
        // A stored active network skips the picker.
        if (networkRepositoryCo.getActiveNetwork() != null) {
            intent = new Intent(activity, MainActivity.class);
        } else {
            intent = SelectNetworkActivity.getStartIntent(activity, true);
        }
        if (navigator != null) {
            // Put only when given, so the absent extra tells the target there is nothing to
            // navigate to.
            intent.putExtra(ExternalNavigator.NAVIGATION_DATA, navigator);
        }
        // NEW_TASK with CLEAR_TASK removes the sign-in screens from the back stack, so Back does
        // not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** Signs out on this device and returns to the launcher screen. */
    public static void logOut(Activity activity) {
        ((VallelixApplication) activity.getApplication()).getAppComponent().sharedStorageUtils().clearSession();
        // The session is cleared first, so the launcher starts signed out; the flags drop every
        // screen of the old session.
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The username step (which asks the server how this user signs in) where this app signs in
     * through an identity provider, else the password form.
     */
    public static void openDefaultOrSamlLoginActivity(Activity activity) {
        boolean samlLogin = activity.getResources().getBoolean(R.bool.use_saml_login);
        Intent intent = new Intent(activity, samlLogin ? SamlLoginActivity.class : LoginActivity.class);
        // Passes on the navigation data this screen got, so a link opened before sign-in survives
        // the login step.
        Intent source = activity.getIntent();
        if (source != null && source.hasExtra(ExternalNavigator.NAVIGATION_DATA)) {
            // The cast picks the Parcelable overload of putExtra, since getParcelableExtra returns
            // a generic type.
            intent.putExtra(ExternalNavigator.NAVIGATION_DATA, (Parcelable) source.getParcelableExtra(ExternalNavigator.NAVIGATION_DATA));
        }
        // No task flags: the sign-in screen goes on top of this one, and Back returns here.
        activity.startActivity(intent);
    }

    /** Opens {@code uri} outside the app (browser, mail, phone...); a toast tells when no app can open it. */
    public static void launchExternalUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Started from a non-Activity Context without NEW_TASK, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the uri: a toast instead of a crash.
            Toast.makeText(context, R.string.ERROR_NO_APP_TO_OPEN, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the calendar app to add an all-day event on [date] (e.g. a colleague's birthday). */
    public static void launchExternalNewEvent(@Nullable Activity activity, java.time.LocalDate date, String description, String title) {
        // Does nothing without an activity.
        if (activity == null) return;
        // Midnight at the start of the date in the device zone, e.g. 12 January gives that day's
        // 00:00 local time in epoch millis.
        long begin = date.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(android.provider.CalendarContract.Events.CONTENT_URI)
                .putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(android.provider.CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                .putExtra(android.provider.CalendarContract.Events.TITLE, title)
                .putExtra(android.provider.CalendarContract.Events.DESCRIPTION, description);
        com.vallelix.extensions.ContextExtensionsKt.startActivityOrInform(activity, intent);
    }
}
