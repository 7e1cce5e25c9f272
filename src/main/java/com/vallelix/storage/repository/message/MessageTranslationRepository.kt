package com.vallelix.storage.repository.message

import javax.inject.Inject

/** Translations of messages (tasks are shown as written: nothing is asked of it yet). */
class MessageTranslationRepository @Inject constructor()
