/*
 * Fragment counterpart of the activity launcher delegate. It registers a start-for-result launcher
 * at construction and passes every result, with the stored callback, to handleResult. It then
 * unregisters the launcher when the fragment's lifecycle reaches destroy, so the property must be
 * declared as a field of the fragment.
 */
package com.vallelix.feature.groupselection

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class GroupSelectionLauncherForFragmentDelegate(
    fragment: Fragment,
    callback: (GroupSelectionActivity.SelectedRecipientExtra) -> Unit,
) : ReadOnlyProperty<Fragment, ActivityResultLauncher<Intent>>, DefaultLifecycleObserver {

    private val callback = callback
    private val launcher: ActivityResultLauncher<Intent>

    init {
        // Fragments accept this registration only before they reach the created state, which is
        // why it runs in init.
        launcher = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleResult(
                callback = callback,
                result = result,
            )
        }
        fragment.lifecycle.addObserver(this)
    }

    override fun getValue(
        thisRef: Fragment,
        property: KProperty<*>,
    ): ActivityResultLauncher<Intent> {
        return launcher
    }

    override fun onDestroy(owner: LifecycleOwner) {
        launcher.unregister()
        super.onDestroy(owner)
    }
}
