/*
 * Runs the journeys overview screen. It hosts a JourneyListFragment as a child, passes the status
 * picked in JourneyFilterActivity to it, and reloads the list on a swipe or a tap on the error
 * view. State from an activity-scoped JourneyOverviewViewModel drives the progress bar, error and
 * empty views. Injection in onCreate must come before onViewCreated, which reads the factory and
 * analytics.
 */
package com.vallelix.feature.journeys.overview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.feature.journeys.list.JourneyListFragment
import com.vallelix.feature.journeys.overview.filter.JourneyFilterActivity
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.module.data.model.domain.JourneyStatus.COMPLETED
import com.vallelix.module.data.model.domain.JourneyStatus.TO_COMPLETE
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentJourneyOverviewBinding

class JourneyOverviewFragment : Fragment(), Observer<JourneyOverviewState>, JourneyListFragment.JourneyCardClickListener {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analytics: AnalyticsWrapper

    private val binding by ViewBindingDelegate(FragmentJourneyOverviewBinding::inflate)
    private lateinit var viewModel: JourneyOverviewViewModel
    private var filter: JourneyStatus? = TO_COMPLETE
    /**
     * Built on first access, so it takes whatever filter holds at that moment. In onViewCreated
     * that access comes after the arguments are read.
     */
    private val journeyListFragment by lazy {
        JourneyListFragment.invoke(
            filter,
            JourneysRepository.Order.DESCENDING,
            {
                analytics.logEvent(Event.SimpleEvent("[EJ] Click Participant Journey Card Overview"))
            },
            { onCardClicked() }
        )
    }

    @Suppress("DEPRECATION")
    private val filterActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // The filter screen must return a JourneyStatus under journey_filter, since a
                // missing extra fails this non-null cast.
                updateFilter(it.data?.getSerializableExtra("journey_filter") as JourneyStatus)
                journeyListFragment.updateFilter(filter)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.filterView.setOnClickListener {
            val intent = Intent(context, JourneyFilterActivity::class.java).apply {
                putExtra("journey_filter", filter)
            }
            filterActivityLauncher.launch(intent)
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            journeyListFragment.loadData()
        }

        binding.containerError.root.setOnClickListener {
            journeyListFragment.loadData()
        }

        arguments?.let {
            // The default TO_COMPLETE is replaced only when the key is present, and a key holding
            // null sets the filter to null.
            if (it.containsKey(STATUS)) {
                filter = it.getString(STATUS)?.let { status ->
                    JourneyStatus.fromString(status)
                }
            }
        }

        childFragmentManager.beginTransaction().replace(binding.fragmentJourneyList.id, journeyListFragment).commit()

        initViewModel()
        updateFilter(filter)

        viewModel.observeUiState(viewLifecycleOwner, this)

        analytics.logEvent(Event.SimpleEvent("[EJ] View Participant Journey List Overview"))
    }

    override fun onChanged(uiState: JourneyOverviewState) {
        // Once shown, the error view stays visible until a later state with isLoading true hides
        // it.
        if (uiState.error.get(uiState) != null) {
            binding.containerError.root.isVisible = true
        }

        // Avoids two spinners: with isLoading true and a swipe refresh under way, the bar stays
        // INVISIBLE and only the swipe indicator shows.
        binding.progressBar.visibility = if (uiState.isLoading && !binding.swipeRefreshLayout.isRefreshing) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        if (!uiState.isLoading) {
            binding.swipeRefreshLayout.isRefreshing = false
            // The empty view appears only after loading ends and the state's isEmpty is true.
            binding.containerEmpty.isGone = !uiState.isEmpty
        } else {
            binding.containerError.root.isGone = true
            binding.containerEmpty.isGone = true
        }
    }

    override fun onCardClicked() {
        analytics.logEvent(Event.SimpleEvent("[EJ] Click Participant Journey Card Overview"))
    }

    private fun initViewModel() {
        // Scoped to the activity, so every fragment of that activity asking for this class gets
        // the same instance and state.
        viewModel = ViewModelProvider(requireActivity(), viewModelsFactory).get(
            JourneyOverviewViewModel::class.java
        )
    }

    private fun updateFilter(filter: JourneyStatus?) {
        this.filter = filter
        binding.filterView.apply {
            setPrefix(getString(R.string.SHOWING))
            setText(filterToLocalizedString(this@JourneyOverviewFragment.filter))
        }
        // Hides the empty view until the next state with isLoading false decides it again.
        binding.containerEmpty.isGone = true
        // COMPLETED gets its own empty text, and any other value, null included, uses the
        // to-complete text.
        binding.textEmpty.text = if (this.filter == COMPLETED) {
            getString(R.string.JOURNEYS_COMPLETED_EMPTY)
        } else {
            getString(R.string.JOURNEYS_TO_COMPLETE_EMPTY)
        }
    }

    private fun filterToLocalizedString(status: JourneyStatus?): String =
        when (status) {
            TO_COMPLETE -> getString(R.string.JOURNEYS_FILTER_TO_COMPLETE)
            COMPLETED -> getString(R.string.JOURNEYS_FILTER_COMPLETED)
            else -> "$status"
        }

    companion object {
        internal const val STATUS = "status"

        /**
         * Appends a slash and the status to the base journeys URI when a status is given, and
         * otherwise returns the base.
         */
        fun getNavigationUri(status: String? = null): Uri =
            "navigate://app.example/journeys".let { if (status != null) it + "/$status" else it }.toUri()
    }

}
