/*
 * Shows a group's "about" details in a Compose screen, using a GroupActivityViewModel shared with
 * the host activity. newInstance stores the network and group ids as arguments. onCreate injects
 * the factory, gets the view model and asks it to load the details. onCreateView builds a
 * ComposeView, and onViewCreated registers this fragment as the state observer so that errors
 * reach ErrorHandler.
 */
package com.vallelix.feature.groups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.ui.activities.GroupActivityViewModel
import com.vallelix.ui.compose.theme.VallelixTheme
import com.vallelix.ui.models.GroupAboutUiModel
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

class GroupAboutFragment : Fragment(), Observer<GroupDetailsState> {

    companion object {
        @JvmStatic
        fun newInstance(networkEid: String, groupEid: String): Fragment {
            // Putting the ids in the arguments Bundle lets them survive fragment recreation.
            return GroupAboutFragment().apply {
                arguments = Bundle().apply {
                    putString(GROUP_EID, groupEid)
                    putString(NETWORK_EID, networkEid)
                }
            }
        }

        /**
         * These key strings match the names of the argument-delegated properties below.
         */
        private const val NETWORK_EID: String = "networkEid"
        private const val GROUP_EID: String = "groupEid"
    }

    /**
     * Filled in by AndroidSupportInjection in onCreate, and must be set before initViewModel uses
     * it.
     */
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val networkEid: String by argument()
    private val groupEid: String by argument()

    private lateinit var viewModel: GroupActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come first, because initViewModel needs viewModelsFactory.
        AndroidSupportInjection.inject(this)
        initViewModel()
        viewModel.loadGroupDetails(networkEid, groupEid)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val composeView = ComposeView(requireContext())
        composeView.apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed even though the fragment may live on.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ContentContainer()
            }
        }
        return composeView
    }

    @Composable
    fun ContentContainer() {
        VallelixTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colors.background
            ) {
                // Reads the current UI state value; while it is null, the surface draws nothing.
                viewModel.observeUiState().value?.let { GroupAboutContent(it.groupAboutUiModel) }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding to viewLifecycleOwner removes the observer when the view is destroyed, which
        // avoids duplicate observers after view recreation.
        viewModel.observeUiState(viewLifecycleOwner, this)
    }

    private fun initViewModel() {
        // Scoping to requireActivity() returns the same instance the activity and its other
        // fragments use.
        viewModel = ViewModelProvider(requireActivity(), viewModelsFactory)[GroupActivityViewModel::class.java]
        viewModel.loadGroupDetails(networkEid, groupEid)
    }

    override fun onChanged(state: GroupDetailsState) {
        state.error[state]?.let { ErrorHandler.handleError(requireActivity(), it) }
    }

}

@Composable
fun GroupAboutContent(model: GroupAboutUiModel?) {
    model?.let { GroupAbout(it) }
}
