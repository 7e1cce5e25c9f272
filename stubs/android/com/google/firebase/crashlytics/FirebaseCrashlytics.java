// Stand-in for the crash-reporting service (Firebase Crashlytics), which is not served here: it keeps only
// the members the app calls, and its breadcrumb log goes to the device log (android.util.Log).
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

/** The crash reporter; here a breadcrumb log written to the device log. */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Records a breadcrumb that a crash report would carry. */
    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }
}
