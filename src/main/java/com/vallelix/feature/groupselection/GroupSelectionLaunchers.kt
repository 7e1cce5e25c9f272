package com.vallelix.feature.groupselection

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.core.content.IntentCompat
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A launcher of [GroupSelectionActivity] for [activity]; [callback] gets the picked group. */
fun groupSelectionLauncher(
    activity: AppCompatActivity,
    callback: (GroupSelectionActivity.SelectedRecipientExtra) -> Unit,
): ReadOnlyProperty<AppCompatActivity, ActivityResultLauncher<Intent>> = GroupSelectionLauncherForActivityDelegate(activity, callback)

/** A launcher of [GroupSelectionActivity] for this fragment; [callback] gets the picked group. */
fun Fragment.groupSelectionLauncher(
    callback: (GroupSelectionActivity.SelectedRecipientExtra) -> Unit,
): ReadOnlyProperty<Fragment, ActivityResultLauncher<Intent>> = GroupSelectionLauncherForFragmentDelegate(this, callback)

/** Hands the picked group of an OK result to [callback]; a cancelled pick does nothing. */
internal fun handleResult(callback: (GroupSelectionActivity.SelectedRecipientExtra) -> Unit, result: ActivityResult) {
    // A cancelled pick, a missing intent or a missing extra never reaches the callback.
    if (result.resultCode != Activity.RESULT_OK) return
    val data = result.data ?: return
    // Read as the sealed base type, so any subclass comes through.
    IntentCompat.getParcelableExtra(data, GroupSelectionActivity.EXTRA_SELECTED, GroupSelectionActivity.SelectedRecipientExtra::class.java)
        ?.let(callback)
}

/** A launcher of [GroupSelectionActivity] registered by this activity, used directly or as a delegate. */
fun AppCompatActivity.groupSelectionLauncher(callback: (GroupSelectionActivity.SelectedRecipientExtra) -> Unit) =
    GroupSelectionLauncher(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { handleResult(callback, it) })

/**
 * Wraps a launcher registered with StartActivityForResult. Registration must happen before the
 * activity is STARTED, so create it in a property initializer or in onCreate.
 */
class GroupSelectionLauncher(private val launcher: ActivityResultLauncher<Intent>) :
    ActivityResultLauncher<Intent>(), ReadOnlyProperty<Any?, ActivityResultLauncher<Intent>> {
    // Launching, unregistering and the contract are all forwarded to the wrapped launcher.
    override fun launch(input: Intent, options: ActivityOptionsCompat?) = launcher.launch(input, options)
    override fun unregister() = launcher.unregister()
    override val contract: ActivityResultContract<Intent, *> get() = launcher.contract
    // Returns itself, so the launcher can also be declared with `by`.
    override fun getValue(thisRef: Any?, property: KProperty<*>): ActivityResultLauncher<Intent> = this
}
