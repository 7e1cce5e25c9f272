package com.vallelix.viewmodel.delegates.messageactions

import javax.inject.Inject

/** The message actions (pin, translate...) an interactor can share; the task lists use none yet. */
class MessageActionsInteractorDelegate @Inject constructor()
