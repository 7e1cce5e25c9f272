package com.vallelix.feature.tasks.usecase

import javax.inject.Inject

/** Undoing a task's deletion (the app offers no undo: a deleted task is gone). */
class UndoDeleteTaskUseCase @Inject constructor()
