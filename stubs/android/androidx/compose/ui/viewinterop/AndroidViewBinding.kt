/*
 * STAND-IN for androidx.compose.ui:ui-viewbinding (not served by the registries here): AndroidViewBinding, the one
 * member the app calls, for the app's generated view bindings. The layout is inflated with the activity's inflater, so a FragmentContainerView in it adds
 * its fragment to the activity's fragment manager, and the fragment is removed when the layout leaves the composition.
 */
package androidx.compose.ui.viewinterop

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import android.view.View

@Composable
fun <T : Any> AndroidViewBinding(
    factory: (inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) -> T,
    modifier: Modifier = Modifier,
    update: T.() -> Unit = {}
) {
    val holder = remember { arrayOfNulls<Any>(1) }
    AndroidView(
        factory = { context ->
            // the app's generated bindings have no common type: their root comes from getRoot()
            val binding = factory(LayoutInflater.from(context), FrameLayout(context), false).also { holder[0] = it }
            binding.javaClass.getMethod("getRoot").invoke(binding) as View
        },
        modifier = modifier,
        onRelease = { root ->
            val activity = root.context as? FragmentActivity ?: return@AndroidView
            val container = root as? FragmentContainerView ?: return@AndroidView
            val fragment = activity.supportFragmentManager.findFragmentById(container.id) ?: return@AndroidView
            if (!activity.supportFragmentManager.isStateSaved) {
                // Only a FragmentContainerView at the root loses its fragment in this stub; the
                // library also clears containers nested deeper.
                activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
            }
        },
        update = {
            @Suppress("UNCHECKED_CAST")
            (holder[0] as T).update()
        }
    )
}
