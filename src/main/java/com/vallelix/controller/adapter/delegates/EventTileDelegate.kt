/*
 * Binds event tiles in a RecyclerView timeline: the delegate claims EventTileUiModel items,
 * inflates the tile layout and hands each item to its ViewHolder. The ViewHolder wires every click
 * listener once in its init block, and the listeners read the current item field at click time, so
 * a recycled holder reports whichever item was bound last. bind stores the item first, then passes
 * header, bubble, recipients, interactions, restrictions and options to renderer objects, and
 * draws title, date, location, RSVP status and reminder itself. Status rendering runs after
 * location because a cancelled event hides the location view that renderLocation may just have
 * shown.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors
import com.vallelix.controller.adapter.delegates.renderers.BubbleTextRenderer
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.RecipientRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.inflater
import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.HasEventModel.EventResponse
import com.vallelix.module.data.model.domain.ReactableModel.ReactionType
import com.vallelix.ui.models.Commentable
import com.vallelix.ui.models.EventDate
import com.vallelix.ui.models.EventLocation
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.models.Reminder
import com.vallelix.ui.view.customView.TintedImageView
import com.vallelix.usecase.StringProvider
import com.vallelix.util.FeatureToggle

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.EventRsvpViewBinding
import nl.vallelix.vallelix.databinding.ViewMessageCountersBinding as MessageCountersViewBinding
import nl.vallelix.vallelix.databinding.ViewMessageFooterBinding as MessageFooterViewBinding
import nl.vallelix.vallelix.databinding.ViewTimelineEventTileBinding

/**
 * All callbacks default to no-ops except reactionsPopUpListener, which must be given.
 * translationVisibilityEnabled is fixed per delegate, so every tile it binds shows or hides the
 * translation link alike.
 */
class EventTileDelegate(
    private val context: Context,
    private val stringProvider: StringProvider,
    private val messageClickListener: (Message) -> Unit = {},
    private val messageOptionsClickListener: (HasOptions) -> Unit = {},
    private val commentClickListener: (Commentable) -> Unit = {},
    private val eventStatusClickListener: (EventTileUiModel, EventResponse) -> Unit = { _, _ -> },
    private val recipientsClickListener: (Message) -> Unit = {},
    internal val reactionClickListener: (Reactable, ReactionType, Boolean) -> Unit = { _, _, _ -> },
    internal val reactionsPopUpListener: () -> Unit,
    private val likersClickListener: (Reactable) -> Unit = {},
    private val eventReminderClickListener: (String) -> Unit = {},
    private val seeTranslationClickListener: (Message) -> Unit = {},
    private val translationVisibilityEnabled: Boolean
) : AdapterDelegate<EventTileUiModel, EventTileDelegate.ViewHolder> {

    // The view type is the hash code of the model's Class object, so all tiles from this delegate
    // share one type and one pool of recycled holders.
    override fun getViewType(): Int = EventTileUiModel::class.java.hashCode()

    // Position is ignored; only the runtime type of the item decides.
    override fun isForViewType(item: Any, position: Int) = item is EventTileUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // attachToParent is false because RecyclerView adds the item view itself.
        return ViewHolder(ViewTimelineEventTileBinding.inflate(context.inflater, parent, false))
    }

    // The holder does all binding; the item has already been matched by isForViewType.
    override fun onBindViewHolder(item: EventTileUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    // Inner so its listeners can reach the delegate's callbacks, context and string provider
    // directly.
    inner class ViewHolder(private val binding: ViewTimelineEventTileBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Set by bind before any listener can act on real data; a click before the first bind
         * would throw because the property is still uninitialized.
         */
        internal lateinit var item: EventTileUiModel

        /**
         * Included sub-layouts are cached as fields so the init block and the render helpers reach
         * them without walking the root binding each time.
         */
        private val footerViewBinding: MessageFooterViewBinding = binding.messageFooterView
        private val eventRsvpViewBinding: EventRsvpViewBinding = binding.eventRsvpView
        private val messageCountersViewBinding: MessageCountersViewBinding = binding.messageCountersView
        private val seeTranslationView: LinearLayout = binding.seeTranslationView.root
        /**
         * Renderers are built once per holder and reused for every item it binds, so each render
         * call has to overwrite whatever state a previous item left behind.
         */
        private val recipientRenderer = RecipientRenderer(binding.recipientLabelTextView)
        private val optionsRendered = OptionsRenderer(binding.headerOptionsCompatImageButton)
        private val bubbleRenderer = BubbleTextRenderer(
            binding.messageBubbleTitleView.bubbleTitleLinearLayout,
            binding.messageBubbleTitleView.bubbleTitleTextView
        )
        private val headerImageRenderer = HeaderImageRenderer(itemView, binding.headerImageView)

        private val interactionRenderer = InteractionRenderer(
            footerViewBinding.messageFooterLinearLayout,
            footerViewBinding.btnReaction,
            messageCountersViewBinding.txtReactionsCount,
            footerViewBinding.txtCommentCount,
            messageCountersViewBinding.imgEventAttendees,
            messageCountersViewBinding.txtExtraInfo,
            messageCountersViewBinding.countersLinearLayout,
            messageCountersViewBinding.containerReactions
        )

        /**
         * Built with its two optional views as null, so it renders only into the footer layout,
         * using the string provider.
         */
        private val restrictionRenderer =
            RestrictionRenderer(footerViewBinding.messageFooterLinearLayout, null, null, stringProvider)


        /**
         * Everything here runs once per holder, not per bind, which is why the listeners go
         * through item instead of capturing a model.
         */
        init {
            itemView.setBackgroundResource(R.color.message_background_color)
            footerViewBinding.messageFooterLinearLayout.setBackgroundColor(
                MaterialColors.getColor(itemView, R.attr.colorNeutralWhite)
            )

            // A tap on the tile itself sends the bound item to the message callback; child views
            // with their own listeners handle their taps instead.
            itemView.setOnClickListener { messageClickListener(item) }

            // The reaction button reports the chosen type and whether it is now selected; both are
            // forwarded together with the bound item.
            footerViewBinding.btnReaction.setReactionsClickListener { reactionType, isSelected ->
                reactionClickListener(item, reactionType, isSelected)
            }
            footerViewBinding.btnReaction.setReactionsPopupListener { reactionsPopUpListener() }

            messageCountersViewBinding.containerReactions.setOnClickListener {
                likersClickListener(item)
            }
            footerViewBinding.containerCommentButton.setOnClickListener {
                commentClickListener(item)
            }
            binding.headerOptionsCompatImageButton.setOnClickListener {
                messageOptionsClickListener(item)
            }
            binding.recipientLabelTextView.setOnClickListener {
                recipientsClickListener(item)
            }
            eventRsvpViewBinding.rsvpMaybeLinearLayout.setOnClickListener {
                eventStatusClickListener(item, EventResponse.MAYBE)
            }
            eventRsvpViewBinding.rsvpDeclineLinearLayout.setOnClickListener {
                eventStatusClickListener(item, EventResponse.DECLINE)
            }
            eventRsvpViewBinding.rsvpAttendingLinearLayout.setOnClickListener {
                eventStatusClickListener(item, EventResponse.ATTEND)
            }

            // Taps are ignored unless the reminder feature is enabled and the model allows setting
            // one; only the event id is passed on.
            eventRsvpViewBinding.rsvpReminderLinearLayout.setOnClickListener {
                when (val reminder = item.reminder) {
                    is FeatureToggle.Enabled -> {
                        if (reminder.value.canSetReminder) {
                            eventReminderClickListener.invoke(item.eid)
                        }
                    }
                    is FeatureToggle.Disabled -> {
                        // do nothing
                    }
                }
            }
        }

        fun bind(item: EventTileUiModel) {
            // Assigned before rendering so listeners and renderers agree on the same item.
            this.item = item
            recipientRenderer.render(item.recipientsBadge)
            bubbleRenderer.render(item.bubbleText)
            headerImageRenderer.render(item.headerImageUrl)
            interactionRenderer.render(item.interactions)
            // The restriction and options renderers take the whole model rather than one field.
            restrictionRenderer.render(item)
            optionsRendered.render(item)
            renderTitle(item.title)
            renderDate(item.eventDate)
            renderLocation(item.location)
            // Must follow renderLocation: for a cancelled event showCancelled hides the location
            // view, and reversing the order would let renderLocation show it again.
            renderStatus(item.status)
            renderReminderFeature(item.reminder)

            // The listener is cleared when disabled so a recycled view cannot fire a stale
            // callback.
            seeTranslationView.apply {
                if (translationVisibilityEnabled) {
                    setVisible(true)
                    setOnClickListener { seeTranslationClickListener(item) }
                } else {
                    setVisible(false)
                    setOnClickListener(null)
                }
            }
        }

        private fun renderTitle(title: String) = binding.headerTitleTextView.setText(title)

        /**
         * Single-day dates pass month and day, multi-day dates pass start and end, both to the
         * same date view.
         */
        private fun renderDate(date: EventDate) {
            when (date) {
                is EventDate.Simple -> {
                    binding.eventDateSimpleDateView.setDate(date.month, date.day)
                }
                is EventDate.Multi -> {
                    binding.eventDateSimpleDateView.setDateRange(date.start, date.end)
                }
            }
        }

        /**
         * Example: location "Hall" that was edited gives "Hall", a space, the separator string, a
         * space and the edited label; an empty location that was edited gives only the edited
         * label; empty and unedited hides the view.
         */
        private fun renderLocation(location: EventLocation) {
            val hasLocationValue = location.location.isNotEmpty()
            // Hidden only when there is neither location text nor an edit mark to show.
            if (!hasLocationValue && !location.isEdited) {
                binding.eventLocationTextView.setVisible(false)
            } else {
                val text = StringBuilder(location.location)
                if (location.isEdited) {
                    // The separator is added only between two parts, so an edited event with no
                    // location does not start with it.
                    if (hasLocationValue) {
                        text.append(" ").append(itemView.resources.getString(R.string.unicode_middle_dot)).append(" ")
                    }
                    text.append(itemView.resources.getString(R.string.MESSAGE_EDITED))
                }
                binding.eventLocationTextView.text = text
                binding.eventLocationTextView.setVisible(true)
            }
        }

        /**
         * Cancelled hides the location and the RSVP buttons and shows the cancelled banner. Past
         * hides the RSVP buttons and the cancelled banner and changes nothing else. Active clears the cancelled state
         * first, which also makes the buttons visible again, and then highlights the current
         * response.
         */
        private fun renderStatus(status: EventTileUiModel.Status) {
            // Cancelled and Past are matched by equality, while Active is matched by type because
            // it carries the response read below.
            if (status == EventTileUiModel.Status.Cancelled) {
                showCancelled(true)
            } else if (status == EventTileUiModel.Status.Past) {
                binding.eventCancelledLinearLayout.setVisible(false)
                showResponseButtons(false)
            } else if (status is EventTileUiModel.Status.Active) {
                // Clearing the cancelled state here is what makes the buttons visible in the
                // not-responded case, whose helper does not touch row visibility itself.
                showCancelled(false)
                // Each branch colours the chosen button and resets the other two to the default
                // grey; UNSPECIFIED and any other value leave all three grey.
                when (status.eventResponse) {
                    EventResponse.ATTEND -> showAttendingButton()
                    EventResponse.MAYBE -> showMaybeButton()
                    EventResponse.DECLINE -> showDeclinedButton()
                    EventResponse.UNSPECIFIED -> showNotRespondedButton()
                    else -> showNotRespondedButton()
                }
            }
        }

        /**
         * The reminder row is shown only while the feature is enabled, and its style is set before
         * it becomes visible.
         */
        private fun renderReminderFeature(toggle: FeatureToggle<Reminder>) {
            when (toggle) {
                is FeatureToggle.Enabled -> {
                    renderReminder(toggle.value.isReminderActive)
                    eventRsvpViewBinding.rsvpReminderLinearLayout.setVisible(true)
                }

                is FeatureToggle.Disabled -> {
                    eventRsvpViewBinding.rsvpReminderLinearLayout.setVisible(false)
                }
            }
        }

        private fun renderReminder(reminderActive: Boolean) {
            // The active style changes both text colour and icon tint, so the inactive branch
            // resets both through rsvpDefaultStyle; otherwise a recycled holder would keep the
            // blue look.
            if (reminderActive) {
                val blueColor = context.getColorCompat(R.color.blue)
                eventRsvpViewBinding.rsvpReminderTextView.setTextColor(blueColor)
                eventRsvpViewBinding.rsvpReminderImageView.setImageResource(R.drawable.ic_bell)
                eventRsvpViewBinding.rsvpReminderImageView.setTintColor(blueColor)
            } else {
                eventRsvpViewBinding.rsvpReminderImageView.setImageResource(R.drawable.ic_bell_rsvp)
                rsvpDefaultStyle(
                    eventRsvpViewBinding.rsvpReminderTextView,
                    eventRsvpViewBinding.rsvpReminderImageView
                )
            }
        }

        /**
         * One flag drives three views: the banner is shown when cancelled and the response buttons
         * when not. The location is hidden when cancelled and otherwise left as renderLocation set it.
         */
        private fun showCancelled(cancelled: Boolean) {
            binding.eventCancelledLinearLayout.setVisible(cancelled)
            // Only hides; showing the location again is left to renderLocation on the next bind,
            // which runs before this.
            if (cancelled) binding.eventLocationTextView.setVisible(false)
            showResponseButtons(!cancelled)
        }

        /**
         * The whole button row is toggled as one view; the individual buttons keep the colours
         * last set on them.
         */
        private fun showResponseButtons(visible: Boolean) {
            eventRsvpViewBinding.rsvpButtonsLinearLayout.setVisible(visible)
        }

        /**
         * Each highlight helper first greys the two other buttons, so a tile recycled from another
         * response never shows two highlighted buttons.
         */
        private fun showAttendingButton() {
            rsvpDefaultStyle(eventRsvpViewBinding.rsvpMaybeTextView, eventRsvpViewBinding.rsvpMaybeTintedImageView)
            rsvpDefaultStyle(eventRsvpViewBinding.rsvpDeclineTextView, eventRsvpViewBinding.rsvpDeclineTintedImageView)

            val attendingColor = ContextCompat.getColor(context, R.color.event_attending)
            eventRsvpViewBinding.rsvpAttendingTextView.setTextColor(attendingColor)
            eventRsvpViewBinding.rsvpAttendingTintedImageView.setTintColor(attendingColor)

            eventRsvpViewBinding.rsvpButtonsLinearLayout.setVisible(true)
        }

        private fun showDeclinedButton() {
            rsvpDefaultStyle(eventRsvpViewBinding.rsvpMaybeTextView, eventRsvpViewBinding.rsvpMaybeTintedImageView)
            rsvpDefaultStyle(
                eventRsvpViewBinding.rsvpAttendingTextView,
                eventRsvpViewBinding.rsvpAttendingTintedImageView
            )

            val declineColor = ContextCompat.getColor(context, R.color.event_declined)
            eventRsvpViewBinding.rsvpDeclineTextView.setTextColor(declineColor)
            eventRsvpViewBinding.rsvpDeclineTintedImageView.setTintColor(declineColor)

            eventRsvpViewBinding.rsvpButtonsLinearLayout.setVisible(true)
        }

        private fun showMaybeButton() {
            rsvpDefaultStyle(eventRsvpViewBinding.rsvpDeclineTextView, eventRsvpViewBinding.rsvpDeclineTintedImageView)
            rsvpDefaultStyle(
                eventRsvpViewBinding.rsvpAttendingTextView,
                eventRsvpViewBinding.rsvpAttendingTintedImageView
            )

            val maybeColor = ContextCompat.getColor(context, R.color.event_maybe)
            eventRsvpViewBinding.rsvpMaybeTextView.setTextColor(maybeColor)
            eventRsvpViewBinding.rsvpMaybeTintedImageView.setTintColor(maybeColor)

            eventRsvpViewBinding.rsvpButtonsLinearLayout.setVisible(true)
        }

        /**
         * Unlike the other three helpers this one leaves row visibility alone and relies on
         * showCancelled(false) having shown it.
         */
        private fun showNotRespondedButton() {
            rsvpDefaultStyle(
                eventRsvpViewBinding.rsvpAttendingTextView,
                eventRsvpViewBinding.rsvpAttendingTintedImageView
            )
            rsvpDefaultStyle(eventRsvpViewBinding.rsvpMaybeTextView, eventRsvpViewBinding.rsvpMaybeTintedImageView)
            rsvpDefaultStyle(eventRsvpViewBinding.rsvpDeclineTextView, eventRsvpViewBinding.rsvpDeclineTintedImageView)
        }

        /**
         * This grey pair is the baseline that every highlight helper and the inactive reminder
         * reset their views to.
         */
        private fun rsvpDefaultStyle(textView: TextView, imageView: TintedImageView) {
            textView.setTextColor(context.getColorCompat(R.color.rsv_button_text_disabled))
            imageView.setTintColor(context.getColorCompat(R.color.grey_icon))
        }
    }
}
