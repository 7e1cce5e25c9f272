/*
 * STAND-IN for Google Play services' open-source licenses screen (play-services-oss-licenses), which is published
 * only outside the package registries reached here. Same class name and the one member the app calls
 * (setActivityTitle); the screen lists the open-source libraries the app is built with and their licenses.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/** The list of the app's open-source libraries with their licenses. */
public class OssLicensesMenuActivity extends AppCompatActivity {
    /**
     * This stub shows a fixed list, unlike Google's library, which reads the list generated at
     * build time.
     */
    private static final String[] LIBRARIES = {
            "AndroidX (AppCompat, Fragment, Lifecycle, Navigation, Compose, ...) — Apache License 2.0",
            "Material Components for Android — Apache License 2.0",
            "Kotlin standard library, kotlinx.coroutines — Apache License 2.0",
            "Dagger — Apache License 2.0",
            "RxJava, RxAndroid — Apache License 2.0",
            "OkHttp, Retrofit, Moshi, Okio — Apache License 2.0",
            "Gson — Apache License 2.0",
            "Glide — BSD, part MIT and Apache License 2.0",
            "Coil — Apache License 2.0",
            "Markwon, commonmark-java — Apache License 2.0, BSD 2-Clause",
            "libphonenumber-android — Apache License 2.0",
    };

    @Nullable
    private static String activityTitle;

    /** The title the screen shows; set before starting it. */
    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
