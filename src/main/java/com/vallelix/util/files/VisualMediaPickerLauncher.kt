package com.vallelix.util.files

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.vallelix.util.contracts.GetVisualMediaContract
import java.net.URI
import kotlin.properties.ReadOnlyProperty

/** A photo-picker launcher for an activity, registered when it is created; [callback] gets the picked items. */
fun AppCompatActivity.visualMediaPickerLauncher(
    key: String = "pickImages",
    contract: GetVisualMediaContract = GetVisualMediaContract(),
    callback: (List<URI>) -> Unit,
): VisualMediaPicker<AppCompatActivity> =
    VisualMediaPicker(this, VisualMediaPickerLauncherDelegate(this, null, key, contract, callback))

/**
 * The fragment counterpart of the activity version: the delegate gets the fragment instead of an
 * activity, with the same default key and contract.
 */
fun Fragment.visualMediaPickerLauncher(
    key: String = "pickImages",
    contract: GetVisualMediaContract = GetVisualMediaContract(),
    callback: (List<URI>) -> Unit,
): VisualMediaPicker<Fragment> =
    VisualMediaPicker(this, VisualMediaPickerLauncherDelegate(null, this, key, contract, callback))

/** The launcher, read through `by`, or held as is and [launch]ed (once its host is created). */
class VisualMediaPicker<T> internal constructor(
    private val host: T,
    private val delegate: ReadOnlyProperty<T, ActivityResultLauncher<PickVisualMediaRequest>>,
) : ReadOnlyProperty<T, ActivityResultLauncher<PickVisualMediaRequest>> by delegate {
    // Reads the launcher through the delegate for [host], so it can be launched without a `by`
    // property; the host must already be created.
    fun launch(request: PickVisualMediaRequest) = delegate.getValue(host, this::host).launch(request)
}
