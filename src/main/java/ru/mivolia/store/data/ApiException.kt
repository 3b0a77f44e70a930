package ru.mivolia.store.data

import java.io.IOException

/** A store API error: the HTTP status, the server's message and its machine-readable code. */
class ApiException(val status: Int, message: String, val code: String? = null) : IOException(message)
