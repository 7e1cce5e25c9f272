/*
 * Shows the steps of one journey as swipeable pages and keeps the toolbar, navigation buttons,
 * mark-done button and quiz controls in step with the focused page. In onViewCreated the pager and
 * its callbacks are set up first. The view model is then bound with this fragment as its observer,
 * and steps are fetched for args.journeyEid. Each JourneyPagerState reaching onChanged refreshes
 * the adapter and acts on one-shot events such as moving forward, completion and errors. Selecting
 * a page recomputes every button state and reports the step back to the view model, while quiz
 * pages call back through QuizAnswerSelectionListener.
 */
package com.vallelix.feature.journeys.page

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.setupWithNavController
import androidx.viewpager2.widget.ViewPager2
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.navigateSafe
import com.vallelix.feature.journeys.detail.JourneyStepUiModel
import com.vallelix.feature.journeys.quiz.ChoiceUiModel
import com.vallelix.feature.journeys.quiz.QuizFragment
import com.vallelix.module.data.model.domain.StepType
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.nextPage
import com.vallelix.util.previousPage
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import com.vallelix.viewmodel.rx.OneShot
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlin.math.roundToInt
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentJourneyPagerBinding

/**
 * Acts as its own state observer and as the listener for quiz child pages, so state updates and
 * answer events both land in this class.
 */
class JourneyPagerFragment : Fragment(), Observer<JourneyPagerState>,
    QuizFragment.QuizAnswerSelectionListener {

    @Inject
    lateinit var analytics: AnalyticsWrapper
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: JourneyPagerViewModel
    private val args: JourneyPagerFragmentArgs by navArgs()
    /**
     * Lazy, so navArgs are read only when the first state arrives; the existing check in onChanged
     * applies it only once the pager has pages.
     */
    private val initialPagerPosition by lazy { OneShot(args.position) }

    private val binding by ViewBindingDelegate(FragmentJourneyPagerBinding::inflate)
    /**
     * Rebuilt per view lifecycle; pages are later found through childFragmentManager, so the
     * adapter is given this fragment as host.
     */
    private val adapter by ViewLifecycleAwareDelegate {
        JourneyPagerAdapter(args.journeyEid, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens here so analytics and the factory are set before onViewCreated uses
        // them.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupView must run first so the adapter and page callback exist before observation
        // starts delivering states.
        setupView()
        setupViewModel()
        arguments?.let {
            viewModel.observeJourneySteps(args.journeyEid)
            viewModel.fetchJourneySteps(args.journeyEid)
        }
    }

    override fun onPause() {
        super.onPause()
        binding.run {
            // The submit button comes back only through onAnswerSelected, so leaving the screen
            // clears a pending submit.
            buttonSubmitAnswer.visibility = View.GONE
        }
    }

    override fun onChanged(uiState: JourneyPagerState) {
        // Diffs against the adapter's current items, so unchanged steps keep their pages instead
        // of being rebuilt.
        adapter.updateItemsWithDiffs(uiState.steps, CommonDiffUtilCallback(adapter.items, uiState.steps))

        // Only set current item to pager on initialization.
        if (uiState.steps.isNotEmpty()) {
            initialPagerPosition.get(uiState)?.let {
                binding.viewPagerJourneyPage.setCurrentItem(it, false)
            }
        }

        // The label is recomputed on every state, so it switches to the complete-journey text once
        // the view model flags the last remaining step.
        binding.buttonMarkDone.text =
            if (uiState.stepDetails.isLastStepToCompletion)
                getString(
                    R.string.JOURNEYS_COMPLETE_JOURNEY)
            else
                getString(R.string.JOURNEYS_COMPLETE_STEP)

        binding.pageIndicator.attach(binding.viewPagerJourneyPage)


        uiState.moveToNextPage.get(uiState)?.let {
            binding.viewPagerJourneyPage.nextPage()
        }

        uiState.hasCompleted.get(uiState)?.let {
            findNavController().navigateSafe(JourneyPagerFragmentDirections.actionOpenJourneyCompletionDialog(args.journeyEid))
        }

        // pageError carries a step eid; with offscreenPageLimit 3, neighbouring pages can fail
        // while offscreen. The error view is shown only when the eid matches the focused page, so
        // an error for step "a" while step "b" is focused changes nothing.
        uiState.pageError.get(uiState)?.let {
            val currentStepItem = adapter.items[binding.viewPagerJourneyPage.currentItem] as JourneyStepUiModel.Step
            if (currentStepItem.stepEid == it) {
                displayErrorState()
            }
        }

        // Unlike pageError, a general error is always reported and always switches the screen to
        // the error state.
        uiState.error.get(uiState)?.let {
            ErrorHandler.handleError(requireActivity(), it)
            displayErrorState()
        }
    }

    /**
     * Picking an answer swaps the quiz hint for the submit button; the answer itself is sent only
     * when submit is tapped.
     */
    override fun onAnswerSelected(item: ChoiceUiModel) {
        binding.run {
            labelQuiz.visibility = View.GONE
            buttonSubmitAnswer.visibility = View.VISIBLE
        }
    }

    /**
     * buttonNextStep shown here stays visible until the next page selection, when
     * updateNavigationButtonState hides it again.
     */
    override fun onAnswerSubmitted(isJourneyCompleted: Boolean) {
        if (isJourneyCompleted) {
            findNavController().navigateSafe(
                JourneyPagerFragmentDirections.actionOpenJourneyCompletionDialog(args.journeyEid)
            )

            binding.labelComplete.visibility = View.VISIBLE
        } else {
            binding.buttonNextStep.visibility = View.VISIBLE
        }
    }

    /**
     * isInvisible keeps layout space. Example: page 0 of 3, done, shows next and hides previous.
     * Page 2 of 3 hides next. With a single page the indicator is hidden and the border shown.
     */
    private fun updateNavigationButtonState(focusedPage: Int, totalPages: Int, isCurrentStepDone: Boolean) {
        binding.run {
            buttonNext.isInvisible = !(focusedPage < totalPages - 1 && isCurrentStepDone)
            buttonPrevious.isInvisible = !(focusedPage != 0 && totalPages != 0)
            buttonNextStep.visibility = View.GONE
            pageIndicator.isVisible = totalPages > 1
            borderView.isGone = totalPages > 1
        }
    }

    /**
     * A QUESTION step never shows mark-done, because it is completed by submitting an answer; its
     * quiz hint is shown until the step is done.
     */
    private fun updateMarkAsDoneButtonState(isStepMarkedAsDone: Boolean, type: StepType) {
        binding.run {
            when (type) {
                StepType.PAGE -> {
                    buttonMarkDone.isInvisible = isStepMarkedAsDone
                    buttonSubmitAnswer.visibility = View.INVISIBLE
                    labelQuiz.visibility = View.GONE
                    labelComplete.isVisible = isStepMarkedAsDone
                }
                StepType.QUESTION -> {
                    buttonMarkDone.isInvisible = true
                    buttonSubmitAnswer.visibility = View.INVISIBLE
                    labelComplete.isVisible = isStepMarkedAsDone
                    labelQuiz.isVisible = !isStepMarkedAsDone
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun setupView() {
        binding.run {
            toolbar.setupWithNavController(findNavController())
            viewPagerJourneyPage.adapter = adapter
            // Swiping is enabled only on done steps, so a user must finish a step, or use the
            // buttons, before swiping away.
            viewPagerJourneyPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    val currentItem = adapter.items[position] as JourneyStepUiModel.Step
                    toolbar.title = currentItem.title
                    binding.viewPagerJourneyPage.isUserInputEnabled = currentItem.isDone
                    updateNavigationButtonState(position, adapter.itemCount, currentItem.isDone)
                    updateMarkAsDoneButtonState(currentItem.isDone, currentItem.type)
                    viewModel.setCurrentStep(currentItem.stepEid, currentItem.type)
                }
            })

            // Keeps up to three pages on each side of the focused one alive.
            viewPagerJourneyPage.offscreenPageLimit = 3
            pageIndicator.setIndicatorColor(getIndicatorColor(ResourcesCompat.getColor(
                resources, R.color.green_lighter, null)))

            buttonPrevious.setOnClickListener {
                viewPagerJourneyPage.previousPage()
            }

            buttonNext.setOnClickListener {
                viewPagerJourneyPage.nextPage()
            }

            buttonNextStep.setOnClickListener {
                viewPagerJourneyPage.nextPage()
            }

            // The focused page is taken to be the first RESUMED child fragment, and first throws
            // if none is resumed. The buttons are updated locally as a done PAGE step right away
            // rather than waiting for the next state.
            buttonMarkDone.setOnClickListener {
                childFragmentManager.fragments.first { it.lifecycle.currentState == Lifecycle.State.RESUMED }
                    .let {
                        (it as JourneyStepPageFragment).markAsDone()
                        updateMarkAsDoneButtonState(true, StepType.PAGE)
                        analytics.logEvent(
                            Event.SimpleEvent(
                                "[EJ] Click Step Completion",
                                mapOf(
                                    "Journey ID" to args.journeyEid
                                )
                            )
                        )
                    }
            }

            // The button is hidden before submitting; the outcome returns through
            // onAnswerSubmitted.
            buttonSubmitAnswer.setOnClickListener {
                childFragmentManager.fragments.first { it.lifecycle.currentState == Lifecycle.State.RESUMED }
                    .let {
                        val fragment = it as QuizFragment
                        binding.buttonSubmitAnswer.visibility = View.GONE
                        fragment.submitAnswer()
                    }
            }
        }
    }

    /**
     * Enables swiping and both arrows regardless of done state, so the user can always leave a
     * failed page.
     */
    private fun displayErrorState() {
        binding.run {
            viewPagerJourneyPage.isUserInputEnabled = true
            buttonNext.isVisible = true
            buttonPrevious.isVisible = true
            labelComplete.isGone = true
            toolbar.title = getString(R.string.ERROR_GENERIC_TITLE)
            buttonMarkDone.isInvisible = true
        }
    }

    /**
     * The fragment is registered with viewLifecycleOwner, tying updates to the view rather than
     * the fragment.
     */
    private fun setupViewModel() {
        viewModel = ViewModelProvider(this, viewModelsFactory)
            .get(JourneyPagerViewModel::class.java)
            .apply { observeUiState(viewLifecycleOwner, this@JourneyPagerFragment) }
    }

    /**
     * Unselected dots get alpha round(255 × 0.2) = 51 of 255, while the selected dot uses the full
     * color.
     */
    private fun getIndicatorColor(@ColorInt color: Int): ColorStateList {
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_selected)
        )
        val colors = intArrayOf(
            ColorUtils.setAlphaComponent(color, (255 * 0.2f).roundToInt()),
            color
        )

        return ColorStateList(states, colors)
    }
}
