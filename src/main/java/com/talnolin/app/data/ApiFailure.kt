/*
 * Exception carrying a status and a code, -1 unless given, beside its message.
 */
package com.talnolin.app.data

class ApiFailure(
    val status: Int,
    message: String,
    val code: Int = -1,
) : Exception(message)
