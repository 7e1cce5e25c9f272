/*
 * Hosts one journey step inside a parent fragment: a child CustomPageFragment shows the page, and
 * an acknowledgement stamp is shown or animated once the step is done. Every page shares the
 * JourneyPagerViewModel of the parent fragment. Load errors go from the child's onError callback
 * into that view model, and come back through onChanged, where only the page whose eid matches
 * shows its error box. markAsDone plays the stamp, records the step as done and, when the
 * animation ends, asks the view model for the next step.
 */
package com.vallelix.feature.journeys.page

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.core.animation.addListener
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.vallelix.ui.activities.custompage.CustomPageFragment
import com.vallelix.util.argument
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.vallelix.databinding.FragmentJourneyStepPageBinding
import nl.vallelix.spar.R

class JourneyStepPageFragment :
        Fragment(),
        CustomPageFragment.CustomPageErrorListener,
        Observer<JourneyPagerState> {

    private val binding by ViewBindingDelegate(FragmentJourneyStepPageBinding::inflate)
    private val journeyEid: String by argument()
    private val pageEid: String by argument()
    private val isDone: Boolean by argument()

    private val stampScaleAnimator = ValueAnimator.ofFloat(2.5f, 1f)
    /**
     * Scoped to the parent fragment, so every step page under the same parent shares one instance
     * and its state; it is lazy because viewModelsFactory is only injected in onCreate.
     */
    private val viewModel: JourneyPagerViewModel by lazy { ViewModelProvider(requireParentFragment(), viewModelsFactory).get(JourneyPagerViewModel::class.java) }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with the view lifecycle delivers states to onChanged only while this page's
        // view exists.
        viewModel.observeUiState(viewLifecycleOwner, this)

        // This fragment implements CustomPageErrorListener, whose onError below reports failures
        // of the hosted page to the view model.
        childFragmentManager
            .beginTransaction()
            .replace(binding.fragmentCustomPage.id, CustomPageFragment.getJourneyInstance(journeyEid, pageEid))
            .commit()

        // A step that was already done opens with the stamp at its resting size, without
        // animating.
        binding.imageAcknowledged.visibility = if (isDone) VISIBLE else GONE

        // The error box is prepared here but stays hidden until onChanged finds an error for this
        // page.
        with(binding.containerError) {
            textError.setText(getString(R.string.JOURNEYS_PAGE_UNAVAILABLE_ERROR))
            textRefresh.visibility = GONE
            textRefreshIcon.visibility = GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // Per Animator.cancel, a running animation also calls its end listeners, so the onEnd
        // listener from markAsDone still asks for the next step.
        stampScaleAnimator.cancel()
    }

    override fun onChanged(uiState: JourneyPagerState) {
        // Only the page whose eid matches shows the box; nothing here hides it again.
        if (uiState.pageError.get(uiState) == pageEid) {
            binding.containerError.root.visibility = VISIBLE
        }
    }

    override fun onError(error: Throwable, pageEid: String) {
        // Uses the eid passed by the callback, and every page observing the shared state checks it
        // against its own.
        viewModel.markStepHasError(pageEid)
    }

    /**
     * Marks this step as done, playing the acknowledgement stamp animation.
     */
    fun markAsDone() {
        // The shared animator drops the listeners of an earlier call first, so marking the page
        // again (after a failed save) moves the pager on once.
        stampScaleAnimator.apply {
            removeAllUpdateListeners()
            removeAllListeners()
            // The stamp shrinks from 2.5x to its normal size over 200 ms.
            interpolator = FastOutSlowInInterpolator()
            duration = 200L
            addUpdateListener {
                with(it.animatedValue as Float) {
                    binding.imageAcknowledged.scaleX = this
                    binding.imageAcknowledged.scaleY = this
                }
            }
            addListener(onStart = {
                binding.imageAcknowledged.visibility = VISIBLE
            })
            addListener(onEnd = {
                lifecycleScope.launch {
                    viewModel.goToNextStep()
                }
            })
        }

        // The animation starts before the save call, so the stamp appears even if saving later
        // fails.
        stampScaleAnimator.start()
        viewModel.markStepDone(journeyEid, pageEid)
    }

    companion object {
        fun getInstance(journeyEid: String, pageEid: String, isDone: Boolean) = JourneyStepPageFragment().apply {
            // The bundle keys are the same as the names of the argument-backed properties above.
            arguments = bundleOf("journeyEid" to journeyEid, "pageEid" to pageEid, "isDone" to isDone)
        }
    }
}
