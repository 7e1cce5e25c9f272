/*
 * Shows one quiz question from QuizState, taking the journey and step eids from fragment arguments
 * that getInstance sets. Each state change rebuilds the radio buttons from the mapped question. A
 * click records the choice in the view model and tells the parent. The parent calls submitAnswer;
 * the answered event then goes back to it with whether the journey is now completed, and errors go
 * to ErrorHandler.
 */
package com.vallelix.feature.journeys.quiz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.argument
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentQuizBinding

/**
 * A question step of a journey: its choices to pick from. The pager around it ([QuizAnswerSelectionListener])
 * offers to submit the pick and hears whether the answer completed the journey. An answered question shows
 * the right choice, and a wrong pick apart.
 */
class QuizFragment : Fragment(), Observer<QuizState> {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analytics: AnalyticsWrapper

    private val binding by ViewBindingDelegate(FragmentQuizBinding::inflate)
    private var journeyEid: String by argument()
    private var stepEid: String by argument()
    private lateinit var viewModel: QuizViewModel

    interface QuizAnswerSelectionListener {
        fun onAnswerSelected(item: ChoiceUiModel)
        fun onAnswerSubmitted(isJourneyCompleted: Boolean)
    }

    /**
     * Null when the parent fragment does not implement the listener; the calls made on it then do
     * nothing.
     */
    private val listener get() = parentFragment as? QuizAnswerSelectionListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens here, before onViewCreated reads viewModelsFactory.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelsFactory)[QuizViewModel::class.java]
        // The view's lifecycle owner is passed, so observation follows the view rather than the
        // fragment.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.subscribe(journeyEid, stepEid)
    }

    override fun onChanged(value: QuizState) {
        value.question?.let { question ->
            binding.textQuestion.text = question.title
            // The old buttons are removed first, so each state change shows every choice only
            // once.
            binding.groupChoices.removeAllViews()
            question.choices.forEach { choice ->
                binding.groupChoices.addView(RadioButton(requireContext()).apply {
                    text = choice.text
                    isChecked = choice.isSelected
                    // An answered question disables every choice.
                    isEnabled = !question.isAnswered
                    // A null isCorrect keeps the default text color; true gives green and false
                    // gives orange.
                    choice.isCorrect?.let { correct ->
                        setTextColor(ContextCompat.getColor(context, if (correct) R.color.green_lighter else R.color.orange_warning))
                    }
                    setOnClickListener {
                        // The selection is kept in the view model, and submitAnswer sends it
                        // later.
                        viewModel.selectChoice(choice.eid)
                        listener?.onAnswerSelected(choice)
                    }
                })
            }
        }
        value.answered.get(value)?.let { isJourneyCompleted ->
            listener?.onAnswerSubmitted(isJourneyCompleted)
        }
        value.error.get(value)?.let { ErrorHandler.handleError(activity, it) }
    }

    /** Submits the picked choice as the answer. */
    fun submitAnswer() {
        // Nothing is posted until a choice has been selected.
        viewModel.submitAnswer(journeyEid, stepEid)
    }

    companion object {
        /**
         * The eids are set through the argument delegates, which onViewCreated and submitAnswer
         * read back.
         */
        fun getInstance(journeyEid: String, stepEid: String) = QuizFragment().apply {
            this.journeyEid = journeyEid
            this.stepEid = stepEid
        }
    }
}
