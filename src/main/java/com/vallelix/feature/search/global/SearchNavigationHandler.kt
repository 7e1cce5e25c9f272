/*
 * Turns a SearchNavigation value produced by search results into a started activity.
 * handleNavigation matches on the subtype and calls one private helper for each kind. Each helper
 * builds the target screen's start intent from the navigation's fields, adding the caller's
 * network id for users, groups and message screens, and starts it from the given context. A null
 * navigation only logs a warning. The "all results" case also logs an analytics event and reopens
 * GlobalSearchDetailActivity for that category and query.
 */
package com.vallelix.feature.search.global

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.feature.event.detail.EventDetailActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.news.detail.NewsDetailActivity
import com.vallelix.feature.poll.PollDetailActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.Logger

class SearchNavigationHandler(private val analyticsWrapper: AnalyticsWrapper) {

    /**
     * networkEid is ignored for conversations, feedback, all results, images, videos and file
     * previews; file previews use the navigation's own network id instead.
     */
    fun handleNavigation(navigation: SearchNavigation?, networkEid: String, context: Context) {
        when (navigation) {
            is SearchNavigation.User -> navigateToUserDetailActivity(navigation, networkEid, context)
            is SearchNavigation.Update -> navigateToUpdateDetailActivity(navigation, networkEid, context)
            is SearchNavigation.News -> navigateToNewsDetailActivity(navigation, networkEid, context)
            is SearchNavigation.Poll -> navigateToPollDetailActivity(navigation, networkEid, context)
            is SearchNavigation.Event -> navigateToEventDetailActivity(navigation, networkEid, context)
            is SearchNavigation.Conversation -> navigateToConversationActivity(navigation, context)
            is SearchNavigation.Feedback -> openFeedbackUrl(navigation, context)

            is SearchNavigation.AllResults -> navigateToAllResults(navigation, context)

            is SearchNavigation.Image -> navigateToFullScreenImageActivity(navigation, context)

            is SearchNavigation.Video -> navigateToVideoActivity(navigation, context)

            is SearchNavigation.Group -> navigateToGroupActivity(navigation, networkEid, context)

            is SearchNavigation.FilePreview -> navigateToFilePreviewActivity(context, navigation)
            // A null navigation starts nothing and only reports a warning tagged with this class
            // name.
            null -> Logger.reportWarning(
                SearchNavigationHandler::class.java.simpleName,
                "navigation is null"
            )
        }
    }

    private fun openFeedbackUrl(feedback: SearchNavigation.Feedback, context: Context) {
        // The url is turned into a string and parsed as a Uri. It is then opened with ACTION_VIEW,
        // so the system chooses which app shows it.
        val uri = Uri.parse(feedback.url.toString())
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun navigateToGroupActivity(group: SearchNavigation.Group, networkEid: String, context: Context) {
        context.startActivity(GroupActivity.getStartIntent(context, networkEid, group.eid))
    }

    private fun navigateToVideoActivity(video: SearchNavigation.Video, context: Context) {
        // Without an HLS manifest the method returns without starting anything, because only the
        // HLS start intent is used.
        val hlsManifest = video.hls ?: return
        val intent = VideoActivity.getStartIntentForHls(context, hlsManifest, video.url, video.name)
        context.startActivity(intent)
    }

    private fun navigateToFullScreenImageActivity(image: SearchNavigation.Image, context: Context) {
        val intent = FullscreenImageActivity.getStartIntent(context, image.url, image.name, null)
        context.startActivity(intent)
    }

    /**
     * The analytics event records the category under its toOriginalName value before the detail
     * screen opens.
     */
    private fun navigateToAllResults(results: SearchNavigation.AllResults, context: Context) {
        analyticsWrapper.logEvent(
            Event.SimpleEvent(
                "View all results",
                mapOf("Category type" to results.type.toOriginalName())
            )
        )
        // The category and query carry over, so the new screen starts with the same search,
        // limited to that type.
        context.startActivity(GlobalSearchDetailActivity.getIntent(context, results.type, results.query))
    }

    private fun navigateToConversationActivity(conversation: SearchNavigation.Conversation, context: Context) {
        context.startActivity(
            ConversationThreadActivity.getExistingConversationIntent(context, conversation.conversationEid)
        )
    }

    /**
     * The event, poll, news and update helpers share one pattern: network id, message id and a
     * fixed false flag.
     */
    private fun navigateToEventDetailActivity(event: SearchNavigation.Event, networkEid: String, context: Context) {
        context.startActivity(
            EventDetailActivity.getIntent(
                context,
                networkEid,
                event.messageEid,
                false
            )
        )
    }

    private fun navigateToPollDetailActivity(poll: SearchNavigation.Poll, networkEid: String, context: Context) {
        context.startActivity(
            PollDetailActivity.getStartIntent(
                context,
                networkEid,
                poll.messageEid,
                false
            )
        )
    }

    private fun navigateToNewsDetailActivity(news: SearchNavigation.News, networkEid: String, context: Context) {
        context.startActivity(
            NewsDetailActivity.getIntent(context,
                networkEid,
                news.messageEid,
                false
            )
        )
    }

    /**
     * The profile screen is opened using the network id and the user's id only.
     */
    private fun navigateToUserDetailActivity(user: SearchNavigation.User, networkEid: String, context: Context) {
        context.startActivity(
            UserActivity.getStartIntent(
                context,
                networkEid,
                user.userEid
            )
        )
    }

    private fun navigateToUpdateDetailActivity(update: SearchNavigation.Update, networkEid: String, context: Context) {
        context.startActivity(
            UpdateDetailActivity.getStartIntent(
                context,
                networkEid,
                update.messageEid,
                false
            )
        )
    }

    private fun navigateToFilePreviewActivity(context: Context, navigation: SearchNavigation.FilePreview) {
        // Argument order here is context first, unlike the other helpers. The url, name, MIME type
        // and network id all come from the navigation itself.
        context.startActivity(FilePreviewActivity.getStartIntent(context, navigation.fileUrl, navigation.fileName, navigation.mimeType, navigation.networkEid))
    }
}
