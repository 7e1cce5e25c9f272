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
): ReadOnlyProperty<AppCompatActivity, ActivityResultLauncher<PickVisualMediaRequest>> =
    VisualMediaPickerLauncherDelegate(this, null, key, contract, callback)

fun Fragment.visualMediaPickerLauncher(
    key: String = "pickImages",
    contract: GetVisualMediaContract = GetVisualMediaContract(),
    callback: (List<URI>) -> Unit,
): ReadOnlyProperty<Fragment, ActivityResultLauncher<PickVisualMediaRequest>> =
    VisualMediaPickerLauncherDelegate(null, this, key, contract, callback)
