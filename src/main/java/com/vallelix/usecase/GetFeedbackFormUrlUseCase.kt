package com.vallelix.usecase

import com.vallelix.storage.repository.network.NetworkRepositoryCo
import java.net.URL
import javax.inject.Inject

/** Where users send feedback: the active network's support page, or null when it has none. */
class GetFeedbackFormUrlUseCase @Inject constructor(private val networkRepositoryCo: NetworkRepositoryCo) {
    /**
     * A support address that isn't a valid URL gives null, the same as no active network or no
     * address.
     */
    operator fun invoke(): URL? = networkRepositoryCo.getActiveNetwork()?.customSupportUrl?.let { runCatching { URL(it) }.getOrNull() }
}
