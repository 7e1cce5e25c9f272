/*
 * Loads one comment from MessageDetailRepository and publishes it as a CommentUiModel. A failure
 * is published instead, wrapped in a OneShot, and the activity observes both LiveData.
 */
package com.vallelix.feature.threads

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.ui.models.CommentUiModel
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The comment a thread is on. */
class ThreadsDetailViewModel @Inject constructor(private val repository: MessageDetailRepository) : ViewModel() {

    private val _comment = MutableLiveData<CommentUiModel>()
    val comment: LiveData<CommentUiModel> = _comment
    private val _error = MutableLiveData<OneShot<Throwable>>()
    val error: LiveData<OneShot<Throwable>> = _error

    fun load(networkEid: String, commentEid: String) {
        viewModelScope.launch {
            // The coroutine runs on viewModelScope's main dispatcher, so the results are assigned
            // with .value rather than postValue. runCatching turns a thrown error into the error
            // LiveData instead of failing the coroutine.
            runCatching { repository.getMessage(networkEid, commentEid) }
                .onSuccess { _comment.value = MessageUiMapper.toComment(it, null) }
                .onFailure { _error.value = OneShot(it) }
        }
    }
}
