package com.vallelix.storage.repository.message

import com.vallelix.module.data.model.api.response.TranslationResponse
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** The translations the user asked for, by message eid, while they are shown. */
@Singleton
class MessageTranslationRepository @Inject constructor() {

    data class StoredTranslation(val translation: TranslationResponse, val translatedAt: Instant)

    /**
     * Replaced on each save or remove, never changed in place, so the state flow emits.
     */
    private val translations = MutableStateFlow<Map<String, StoredTranslation>>(emptyMap())

    /** The translation of [eid], null while it shows the original. */
    fun getTranslationFlow(eid: String): Flow<StoredTranslation?> = translations.map { it[eid] }.distinctUntilChanged()

    /**
     * A new translation of the same eid replaces the earlier one.
     */
    fun save(eid: String, translation: TranslationResponse, translatedAt: Instant) =
        translations.update { it + (eid to StoredTranslation(translation, translatedAt)) }

    /**
     * Removing an eid that isn't stored leaves the map equal, so nothing emits. Otherwise the
     * eid's flow goes back to null.
     */
    fun remove(eid: String) = translations.update { it - eid }
}
