/*
 * Shows the journey-completion dialog: a hint with the journeys label in bold, a close button that
 * logs an analytics event and finishes the activity, and a stay button that only navigates up. It
 * takes the journeyEid from navigation arguments, subscribes the parent-scoped
 * JourneyCompletionViewModel to it, and renders each state it receives. When a state carries a
 * quiz, the list becomes visible, the message shows the rounded percentage score in a heading
 * style, and the questions are listed with their numbers.
 */
package com.vallelix.feature.journeys.page.completion

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.ui.view.SpaceItemDecoration
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.dpToPx
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlin.math.roundToInt
import nl.vallelix.vallelix.databinding.DialogJourneyCompletionBinding
import nl.vallelix.spar.R

class JourneyCompletionDialogFragment :
        DialogFragment(),
        Observer<JourneyCompletionState> {

    private val binding by ViewBindingDelegate(DialogJourneyCompletionBinding::inflate)
    private val args: JourneyCompletionDialogFragmentArgs by navArgs()
    /**
     * Taken from the parent fragment's scope, so it shares its instance with that fragment.
     */
    private val viewModel: JourneyCompletionViewModel by lazy { ViewModelProvider(requireParentFragment(), viewModelsFactory).get(JourneyCompletionViewModel::class.java) }
    private val adapter by ViewLifecycleAwareDelegate { DelegatableAdapter() }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analytics: AnalyticsWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getString(R.string.JOURNEYS_TITLE).let { journeysLabel ->
            val text = getString(R.string.JOURNEYS_COMPLETED_HINT, journeysLabel)
            val span = SpannableString(text)
            // Bolds the first occurrence of the label; for example, a label of 5 characters found
            // at index 10 gets the span over 10 to 15.
            val startIndex = text.indexOf(journeysLabel)
            span.setSpan(StyleSpan(Typeface.BOLD), startIndex, startIndex + journeysLabel.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            binding.textHint.text = span
        }

        binding.buttonClose.setOnClickListener {
            analytics.logEvent(Event.SimpleEvent("[EJ] Click Journey Completion", mapOf("Journey ID" to args.journeyEid)))
            // Finishes the whole activity, whereas the stay button below only navigates back from
            // the dialog.
            activity?.finish()
        }

        binding.buttonStay.setOnClickListener {
            findNavController().navigateUp()
        }

        // Back presses and outside touches no longer dismiss the dialog, so it closes only through
        // the two buttons.
        isCancelable = false

        binding.listQuiz.apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The qualifier is needed because inside apply a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@JourneyCompletionDialogFragment.adapter
            addItemDecoration(SpaceItemDecoration(8.dpToPx(requireContext())))
        }
        adapter.apply {
            addDelegate(QuizResultAdapterDelegate())
        }

        viewModel.observeUiState(viewLifecycleOwner, this)

        // Starts the repository subscription for this journey; the resulting states arrive in
        // onChanged.
        viewModel.subscribe(args.journeyEid)
    }

    override fun onChanged(value: JourneyCompletionState) {
        // Without a quiz, the list stays hidden and the message keeps its layout text.
        if (value.quiz != null) {
            binding.listQuiz.visibility = VISIBLE

            // For example, 2 correct answers out of 3 give 0.6667 × 100 = 66.67, which rounds to
            // "67%".
            val score = "${((value.quiz.chosenCorrectly / value.quiz.totalQuestions.toFloat()) * 100).roundToInt()}%"
            val text = getString(R.string.JOURNEYS_COMPLETED_MESSAGE_WITH_SCORE, score)
            val span = SpannableString(text)
            val startIndex = text.indexOf(score)
            // The heading style covers only the score text, found at its first occurrence in the
            // message.
            span.setSpan(TextAppearanceSpan(requireContext(), R.style.TextAppearance_App_H1), startIndex, startIndex + score.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            binding.textMessage.text = span

            // Prefixes each title with its position starting at 1, giving "1. title", while copy
            // keeps every other field.
            adapter.setItems(value.quiz.questions.mapIndexed { index, question ->
                question.copy(title = "${index + 1}. ${question.title}")
            })
        }
    }

    override fun getTheme(): Int {
        return R.style.AppCompatAlertDialogStyle
    }
}
