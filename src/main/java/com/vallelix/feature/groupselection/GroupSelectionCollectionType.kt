package com.vallelix.feature.groupselection

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** What the group picker picks for; [title] heads the screen. */
sealed class GroupSelectionCollectionType(open val title: String) : Parcelable {
    /**
     * The data classes compare by title. PeopleFilter is a data object, so the == in
     * GroupSelectionActivity.select also matches the copy read back from the intent.
     */
    @Parcelize data class RecipientPickerForUpdates(override val title: String) : GroupSelectionCollectionType(title)
    @Parcelize data class RecipientPickerForNews(override val title: String) : GroupSelectionCollectionType(title)
    @Parcelize data class RecipientPickerForEvents(override val title: String) : GroupSelectionCollectionType(title)
    /** The people screen's filter: the network's row stands for all people ("ALL_PEOPLE"). */
    @Parcelize data object PeopleFilter : GroupSelectionCollectionType("")
    /** The assignee filter of the task lists. */
    @Parcelize data class RecipientPickerForTasks(
        val showChooseMultiple: Boolean = false,
        val singleSelect: Boolean = false,
        override val title: String
    ) : GroupSelectionCollectionType(title)
}
