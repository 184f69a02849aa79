package com.galtedex.app

/**
 * The message is the code; requestId defaults to null and status to 0.
 */
class ApiFailure(
    val code: String,
    val requestId: String? = null,
    val status: Int = 0,
    val retryAfterSeconds: Int? = null,
) : Exception(code)
