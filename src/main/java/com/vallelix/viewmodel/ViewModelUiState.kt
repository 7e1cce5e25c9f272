package com.vallelix.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * A view model whose screen state can be observed. Implementations keep their own state holder
 * (private, internal or public); only the observation entry point is shared.
 */
interface ViewModelUiState<T> {
    /**
     * The only shared entry point; how the state is held and when it changes is up to each
     * implementation.
     */
    fun observeUiState(owner: LifecycleOwner, observer: Observer<T>)
}
