package com.vallelix.ui.state

/** Marker for a state a screen renders; the concrete kinds are sealed types of each feature. */
interface UiState
