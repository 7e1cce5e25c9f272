/*
 * Property delegate that gives an activity a launcher for starting another activity for a result.
 * Each returned result goes to handleResult together with the stored callback. The launcher is
 * registered once at construction and unregistered when the activity's lifecycle reaches destroy,
 * so the delegate must be created before the activity starts.
 */
package com.vallelix.feature.groupselection

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class GroupSelectionLauncherForActivityDelegate(
    activity: AppCompatActivity,
    callback: (GroupSelectionActivity.SelectedRecipientExtra) -> Unit,
) : ReadOnlyProperty<AppCompatActivity, ActivityResultLauncher<Intent>>, DefaultLifecycleObserver {

    private val callback = callback
    private val launcher: ActivityResultLauncher<Intent>

    init {
        // Registering after the activity is started makes the Activity Result API throw, so this
        // runs in init.
        launcher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleResult(
                callback = callback,
                result = result,
            )
        }
        activity.lifecycle.addObserver(this)
    }

    override fun getValue(
        thisRef: AppCompatActivity,
        property: KProperty<*>,
    ): ActivityResultLauncher<Intent> {
        return launcher
    }

    override fun onDestroy(owner: LifecycleOwner) {
        launcher.unregister()
        super.onDestroy(owner)
    }
}
