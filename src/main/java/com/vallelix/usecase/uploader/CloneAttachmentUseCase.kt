package com.vallelix.usecase.uploader

import javax.inject.Inject

/** Copying an attachment to another message (the task composer keeps a task's files as they are). */
class CloneAttachmentUseCase @Inject constructor()
