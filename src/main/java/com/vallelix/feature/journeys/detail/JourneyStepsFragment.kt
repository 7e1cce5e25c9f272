/*
 * Shows one journey's steps under a collapsing toolbar. onViewCreated wires the views, gets
 * JourneyDetailViewModel and starts loading. Each JourneyDetailState that reaches onChanged then
 * redraws the header, progress, step list and error panel. Swipe-to-refresh and the error panel
 * both retry through loadData. A shared LockingAppbarDragCallback lets onChanged and showErrorView
 * allow or block dragging the app bar. The toolbar's navigation icon fades between a dark color
 * and white as the bar expands or collapses.
 */
package com.vallelix.feature.journeys.detail

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.extensions.formatMonthDayAndYear
import com.vallelix.extensions.navigateSafe
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.view.NoStretchDrawableItemDecorator
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.helper.AppBarExpandedChangedListener
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentJourneyStepsBinding

class JourneyStepsFragment : Fragment(), Observer<JourneyDetailState> {

    private val args: JourneyStepsFragmentArgs by navArgs()
    private val binding: FragmentJourneyStepsBinding by ViewBindingDelegate(FragmentJourneyStepsBinding::inflate)
    private val adapter: DelegatableAdapter by ViewLifecycleAwareDelegate {
        DelegatableAdapter()
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory
    private lateinit var viewModel: JourneyDetailViewModel

    /**
     * Holds the animator most recently started by the app bar listener, so onStop can end it.
     */
    private var toolbarNavigationColorAnimator: ValueAnimator? = null

    @Inject
    lateinit var analytics: AnalyticsWrapper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs in onCreate, before onViewCreated reads viewModelsFactory and analytics.
        AndroidSupportInjection.inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupView runs first, so the adapter already has its delegates and the drag callback is
        // attached before setupViewModel starts delivering states.
        setupView()
        setupViewModel()
        loadData()

        // This is logged each time the fragment's view is created, not only once per fragment.
        analytics.logEvent(Event.SimpleEvent("[EJ] Unique Journey Interaction"))
    }

    override fun onStop() {
        super.onStop()
        // end() jumps the animation to its final value, so the icon is left in a settled color.
        toolbarNavigationColorAnimator?.end()
    }

    override fun onChanged(uiState: JourneyDetailState) {
        // The list starts empty, so a state without a journey clears the list through the diff
        // below.
        var journeySteps = emptyList<JourneyStepUiModel>()

        uiState.journey?.let { journey ->
            binding.listJourneySteps.visibility = View.VISIBLE
            lockingAppbarDragCallback.scrollable = true
            binding.collapsingToolbar.title = journey.title
            binding.textTitle.text = journey.title
            // backgroundColor must be a string Color.parseColor accepts, such as "#RRGGBB".
            // Otherwise parseColor throws.
            binding.root.setBackgroundColor(Color.parseColor(journey.backgroundColor))

            journeySteps = journey.steps
            // For example, 0.456 becomes 45. A progress of 0.0 gives 0, which is raised to 1, so
            // the bar never shows as fully empty.
            binding.progressBarCompletion.progress = (journey.progress * 100).toInt().coerceAtLeast(1)

            if (journey.isNew) {
                // This is called on every state that still has isNew set, not just the first one.
                viewModel.markJourneyAsViewed(journey.eid)
            }

            val isJourneyCompleted = journey.status == JourneyStatus.COMPLETED
            binding.textCompletionDate.visibility = if (isJourneyCompleted) View.VISIBLE else View.GONE
            binding.progressBarCompletion.visibility = if (isJourneyCompleted) View.GONE else View.VISIBLE
            // The text is set whatever the status and shown only for completed journeys. When
            // completionDate is null, the format argument is null.
            binding.textCompletionDate.text = resources.getString(
                R.string.JOURNEYS_COMPLETED_DATE,
                journey.completionDate?.formatMonthDayAndYear()
            )

            GlideApp.with(binding.root)
                .load(journey.imageUrl)
                .into(binding.imageHero)
        }

        // The footer is added only when steps exist, so an empty or missing journey gets no footer
        // row.
        if (journeySteps.isNotEmpty()) {
            journeySteps = journeySteps + JourneyStepUiModel.Footer
        }

        // The center spinner shows only while loading and not during a pull-to-refresh, so the two
        // indicators never appear together. INVISIBLE keeps its layout space.
        binding.progressBar.visibility =
            if (uiState.isLoading && !binding.swipeRefreshLayout.isRefreshing) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        if (!uiState.isLoading) {
            binding.swipeRefreshLayout.isRefreshing = false
        }

        // The diff compares the adapter's current items with the new list, so only changed rows
        // are rebound.
        adapter.setItemsWithDiffs(
            journeySteps,
            CommonDiffUtilCallback(adapter.items, journeySteps)
        )

        // If both errors are present, the not-found check runs second, so its message and its
        // non-retryable mode win.
        uiState.error.get(uiState)?.let {
            binding.containerError.textError.text = getString(R.string.JOURNEYS_ERROR)
            showErrorView(notFound = false)
        }

        uiState.notFoundError.get(uiState)?.let {
            binding.containerError.textError.text = getString(R.string.JOURNEYS_ACCESS_ERROR)
            showErrorView(notFound = true)
        }
    }

    /**
     * A not-found error hides the refresh hints and makes the panel unclickable, so no retry is
     * offered. In both cases swipe-to-refresh is disabled and the app bar collapses without
     * animation and is locked.
     */
    private fun showErrorView(notFound: Boolean) {
        binding.containerError.textRefresh.isVisible = !notFound
        binding.containerError.textRefreshIcon.isVisible = !notFound
        binding.containerError.root.isClickable = !notFound
        binding.containerError.root.visibility = View.VISIBLE
        binding.collapsingToolbar.title = getString(R.string.ERROR_GENERIC_TITLE)
        binding.swipeRefreshLayout.isEnabled = false
        binding.listJourneySteps.visibility = View.GONE
        binding.appBar.setExpanded(false, false)
        lockingAppbarDragCallback.scrollable = false
    }

    private fun setupView() {
        NetworkColorUtils.setStatusBarColor(requireActivity(), ContextCompat.getColor(requireContext(), R.color.white))
        binding.toolbar.setNavigationOnClickListener {
            // Navigation finishes the whole activity instead of popping the navigation stack.
            activity?.finish()
        }
        binding.collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT)
        binding.appBar.addOnOffsetChangedListener(object : AppBarExpandedChangedListener() {
            override fun onExpandedChanged(
                expanded: Boolean
            ) {
                // Expanding plays from the dark text color to white, and collapsing reverses it.
                // Each change builds a new 500 ms animator.
                ValueAnimator.ofArgb(
                    ResourcesCompat.getColor(resources, R.color.black_text, null),
                    Color.WHITE
                ).apply {
                    duration = 500
                    addUpdateListener {
                        val color = it.animatedValue as Int
                        NetworkColorUtils.setToolbarNavigationIconColor(binding.toolbar, color)
                    }

                    if (expanded) {
                        start()
                    } else {
                        reverse()
                    }

                    // The reference is kept so onStop can end this animator.
                    toolbarNavigationColorAnimator = this
                }
            }
        })

        (binding.appBar.layoutParams as CoordinatorLayout.LayoutParams).apply {
            // A new Behavior carrying the drag callback replaces the default one. Assigning
            // layoutParams back applies the change.
            val appBarLayoutBehavior = AppBarLayout.Behavior()
            appBarLayoutBehavior.setDragCallback(lockingAppbarDragCallback)

            behavior = appBarLayoutBehavior
            binding.appBar.layoutParams = this
        }

        adapter
            .addDelegate(
                JourneyDetailStepPageAdapterDelegate(
                    journeyEid = args.journeyEid,
                    analytics = analytics
                ) {
                    // The clicked row's position is passed with the journey eid to open the pager
                    // screen.
                    findNavController().navigateSafe(
                        JourneyStepsFragmentDirections.actionToJourneyPagerScreen(
                            args.journeyEid,
                            it
                        )
                    )
                }
            )
            .addDelegate(JourneyDetailStepFooterAdapterDelegate())

        binding.listJourneySteps.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@JourneyStepsFragment.adapter
            val divider =
                AppCompatResources.getDrawable(context, R.drawable.divider_vertical_dashed_line)
            addItemDecoration(NoStretchDrawableItemDecorator(divider!!, RecyclerView.VERTICAL))
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            // A pull-to-refresh reloads the same journey. The spinner stops once onChanged sees
            // that loading has finished.
            loadData()
        }

        // The panel only accepts clicks in retry mode. A click hides it and turns swipe-to-refresh
        // back on, undoing what showErrorView disabled.
        binding.containerError.root.setOnClickListener {
            loadData()
            binding.containerError.root.isVisible = false
            binding.swipeRefreshLayout.isEnabled = true
        }
    }

    private fun setupViewModel() {
        // The ViewModel is scoped to this fragment, and states are delivered while the view's
        // lifecycle owner is active.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(JourneyDetailViewModel::class.java)
        viewModel.observeUiState(viewLifecycleOwner, this)
    }

    private fun loadData() {
        // Each reload calls both observe and fetch again for the same eid.
        viewModel.observeJourneySteps(args.journeyEid)
        viewModel.fetchJourneySteps(args.journeyEid)
    }

    /**
     * One instance lives as long as the fragment and is shared by onChanged, showErrorView and the
     * app bar behavior.
     */
    private val lockingAppbarDragCallback = LockingAppbarDragCallback()

    // Allows dragging the app bar only while scrolling is enabled
    class LockingAppbarDragCallback : AppBarLayout.Behavior.DragCallback() {
        // Starts true. onChanged sets it to true when a journey arrives, and showErrorView sets it
        // to false.
        var scrollable = true

        // AppBarLayout.Behavior asks this before a drag that starts on the app bar.
        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
            return scrollable
        }
    }
}
