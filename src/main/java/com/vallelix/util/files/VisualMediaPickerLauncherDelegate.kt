/*
 * Serves as a property delegate that holds a launcher for the visual media picker, tied to the
 * lifecycle of exactly one activity or fragment. init starts observing that lifecycle, and
 * onCreate registers the launcher under key; reading the property before then throws, because the
 * launcher is lateinit. Picked Android Uris are converted to java.net.URI and passed to callback.
 * onDestroy unregisters the launcher.
 */
package com.vallelix.util.files

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.vallelix.util.contracts.GetVisualMediaContract
import java.net.URI
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import nl.vallelix.spar.R

internal class VisualMediaPickerLauncherDelegate<T>(
    private val activity: AppCompatActivity?,
    private val fragment: Fragment?,
    private val key: String,
    private val contract: GetVisualMediaContract,
    private val callback: (List<URI>) -> Unit
) : ReadOnlyProperty<T, ActivityResultLauncher<PickVisualMediaRequest>>, DefaultLifecycleObserver {

    private lateinit var launcher: ActivityResultLauncher<PickVisualMediaRequest>

    init {
        // xor holds only when exactly one host is non-null, so passing both or neither throws
        // IllegalArgumentException.
        require((fragment != null).xor(activity != null)) {
            "Only one of activity or fragment should be provided"
        }
        activity?.lifecycle?.addObserver(this)
        fragment?.lifecycle?.addObserver(this)
    }

    /**
     * The lambda resolves the registry only when invoked, and for a fragment requireActivity
     * throws if the fragment is not attached.
     */
    private val registry: () -> ActivityResultRegistry
        get() = {
            activity?.activityResultRegistry
                ?: fragment?.requireActivity()?.activityResultRegistry
                ?: throw IllegalStateException("No activity result registry found")
        }

    override fun getValue(thisRef: T, property: KProperty<*>): ActivityResultLauncher<PickVisualMediaRequest> {
        return launcher
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // A single item is picked with the plain visual media picker, several with the custom contract
        launcher = if (contract.maxItems == 1) {
            // A null uri, as when the picker is cancelled, never reaches callback.
            registry.invoke().register(key, ActivityResultContracts.PickVisualMedia()) { uri ->
                uri?.let { callback(listOf(URI(it.toString()))) }
            }
        } else {
            registry.invoke().register(key, contract) { imageUris: List<Uri> ->
                if (imageUris.size > contract.maxItems) {
                    val context = activity ?: fragment?.requireContext()
                    context?.let { showUploadLimitToastMessage(it) }
                }
                // An empty result skips callback, and this check runs after the limit check.
                if (imageUris.isEmpty()) return@register
                callback(imageUris.take(contract.maxItems).map { URI(it.toString()) })
            }
        }
    }

    private fun showUploadLimitToastMessage(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.ATTACHMENT_LIMIT_MESSAGE, contract.maxItems.toString()),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // This frees the key in the registry; the launcher field keeps the unregistered instance.
        launcher.unregister()
        super.onDestroy(owner)
    }
}
