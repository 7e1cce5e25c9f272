/*
 * Screen for writing or editing a poll. The answer fields are EditTexts created in code, read back
 * by answers() when posting, and saved together with the end date when the activity is recreated.
 * In edit mode the view model loads the poll once, and its one-shot editedPoll refills the
 * question, the answers and the end date. Posting hands the fields to ComposePollViewModel.post,
 * and the observer shows loading, invalid input and errors, then closes with RESULT_OK once the
 * poll is posted.
 */
package com.vallelix.feature.compose.poll

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityComposePollBinding

/** Writes a new poll (a question, two answers or more, an optional end date) or edits one. */
class ComposePollActivity : AppCompatActivity() {

    companion object {
        /**
         * The number of empty answer fields a fresh screen starts with.
         */
        private const val MIN_ANSWERS = 2

        /**
         * A new poll carries the recipient. The edit intent carries MESSAGE_EID instead, and its
         * presence switches the title and the button text.
         */
        fun newPollIntent(context: Context, networkEid: String, recipientEid: String, canChangeRecipient: Boolean): Intent =
            Intent(context, ComposePollActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("RECIPIENT_EID", recipientEid)
                .putExtra("CAN_CHANGE_RECIPIENT", canChangeRecipient)

        fun editPollIntent(context: Context, networkEid: String, messageEid: String): Intent =
            Intent(context, ComposePollActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("MESSAGE_EID", messageEid)
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var binding: ActivityComposePollBinding
    private lateinit var viewModel: ComposePollViewModel
    /**
     * End of voting in epoch millis; null means no end date.
     */
    private var endDate: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that viewModelFactory is set by the time it is
        // used.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityComposePollBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both intents supply NETWORK_EID; the !! throws when it is missing.
        val networkEid = intent.getStringExtra("NETWORK_EID")!!
        val pollEid = intent.getStringExtra("MESSAGE_EID")
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(if (pollEid == null) R.string.COMPOSE_POLL_TITLE else R.string.EDIT_POLL_TITLE)
        binding.composePollPostButton.setText(if (pollEid == null) R.string.COMPOSE_POLL_POST else R.string.COMPOSE_POLL_SAVE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        (savedInstanceState?.getStringArrayList("ANSWERS") ?: List(MIN_ANSWERS) { "" }).forEach { addAnswer(it) }
        // Restores the end date only when one was saved; otherwise the button keeps its default
        // text.
        savedInstanceState?.takeIf { it.containsKey("END_DATE") }?.let { setEndDate(it.getLong("END_DATE")) }
        binding.composePollAddAnswerButton.setOnClickListener { addAnswer("") }
        binding.composePollEndDateButton.setOnClickListener { pickEndDate() }

        viewModel = ViewModelProvider(this, viewModelFactory)[ComposePollViewModel::class.java]
        viewModel.observeUiState(this) { state ->
            binding.composePollProgressBar.isVisible = state.isLoading
            binding.composePollPostButton.isEnabled = !state.isLoading
            // removeAllViews first, so the loaded answers replace the default or restored fields
            // instead of adding to them.
            state.editedPoll.get(this)?.let { poll ->
                binding.composePollQuestionEditText.setText(poll.body)
                binding.composePollAnswersLayout.removeAllViews()
                poll.answers.forEach { addAnswer(it.text) }
                setEndDate(poll.endsAt)
            }
            state.isInvalid.get(this)?.let { binding.composePollQuestionEditText.error = getString(R.string.COMPOSE_POLL_INVALID) }
            state.posted.get(this)?.let {
                setResult(RESULT_OK)
                finish()
            }
            state.error.get(this)?.let { ErrorHandler.handleError(this, it) }
        }
        // Loading only when there is no saved state keeps a recreated screen from overwriting the
        // user's edits with the server copy.
        if (pollEid != null && savedInstanceState == null) viewModel.loadPoll(networkEid, pollEid)

        // RECIPIENT_EID is null for edit intents.
        binding.composePollPostButton.setOnClickListener {
            viewModel.post(
                networkEid, intent.getStringExtra("RECIPIENT_EID"), pollEid,
                binding.composePollQuestionEditText.text.toString(), answers(), endDate
            )
        }
    }

    /** The answer fields are made in code, so they and the end date are kept here. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("ANSWERS", ArrayList(answers()))
        endDate?.let { outState.putLong("END_DATE", it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** The texts of the answer fields, in order. */
    private fun answers(): List<String> {
        val answersLayout = binding.composePollAnswersLayout
        // The cast assumes every child was added by addAnswer.
        return (0 until answersLayout.childCount).map { (answersLayout.getChildAt(it) as EditText).text.toString() }
    }

    private fun addAnswer(text: String) {
        val answers = binding.composePollAnswersLayout
        answers.addView(EditText(this).apply {
            // The hint numbers the field by its position, so the third field shows 3.
            hint = getString(R.string.COMPOSE_POLL_ANSWER_HINT, answers.childCount + 1)
            setText(text)
            isSingleLine = true
        })
    }

    /** Voting ends at the end of the chosen day. */
    private fun pickEndDate() {
        // The picker starts on the current end date, or on today when none is set.
        val calendar = Calendar.getInstance().apply { endDate?.let { timeInMillis = it } }
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day, 23, 59, 59)
            setEndDate(calendar.timeInMillis)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun setEndDate(millis: Long?) {
        endDate = millis
        // A null millis shows the no-end-date text.
        binding.composePollEndDateButton.text = millis?.let { getString(R.string.COMPOSE_POLL_END_DATE, DateFormat.getMediumDateFormat(this).format(Date(it))) }
            ?: getString(R.string.COMPOSE_POLL_NO_END_DATE)
    }
}
