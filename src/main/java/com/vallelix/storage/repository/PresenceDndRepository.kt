package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton

/** Users' do-not-disturb state; the user pickers take it in, and nothing of it is read yet. */
@Singleton
class PresenceDndRepository @Inject constructor()
