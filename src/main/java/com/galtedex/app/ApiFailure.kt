package com.galtedex.app

/**
 * The message is the code; status defaults to 0.
 */
class ApiFailure(
    val code: String,
    val requestId: String?,
    val status: Int = 0,
    val retryAfterSeconds: Int? = null,
) : Exception(code)
