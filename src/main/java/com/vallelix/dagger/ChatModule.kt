/*
 * Registers the chat screens' injectors and puts the two chat view models into the shared
 * ViewModel map, each under its own class as key. The entries from every module merge into one map
 * in AppComponent, so a key may be bound in only one module.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.conversations.list.ConversationsListFragment
import com.vallelix.feature.conversations.list.ConversationsListViewModel
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.feature.conversations.thread.ConversationThreadViewModel
import com.vallelix.ui.activities.ChatSettingsActivity
import com.vallelix.ui.activities.ConversationActivity
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Chat: its screens' injectors and view models. */
@Module
abstract class ChatModule {
    @ContributesAndroidInjector
    abstract fun conversationsListFragment(): ConversationsListFragment

    @ContributesAndroidInjector
    abstract fun conversationThreadActivity(): ConversationThreadActivity

    @ContributesAndroidInjector
    abstract fun conversationActivity(): ConversationActivity

    @ContributesAndroidInjector
    abstract fun chatSettingsActivity(): ChatSettingsActivity

    @Binds
    @IntoMap
    @ViewModelKey(ConversationsListViewModel::class)
    abstract fun conversationsListViewModel(viewModel: ConversationsListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ConversationThreadViewModel::class)
    abstract fun conversationThreadViewModel(viewModel: ConversationThreadViewModel): ViewModel
}
