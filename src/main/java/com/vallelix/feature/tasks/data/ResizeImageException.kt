package com.vallelix.feature.tasks.data

/** Reading or shrinking a picked image failed. */
class ResizeImageException(cause: Throwable) : Exception(cause)
