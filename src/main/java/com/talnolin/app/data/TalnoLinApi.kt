package com.talnolin.app.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads the whole stream, or returns null once more than limit bytes would be read.
private fun InputStream.readBytesLimited(limit: Int): ByteArray? {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read == -1) {
            return output.toByteArray()
        }
        // Checked before writing, so exactly limit bytes succeeds while one byte more returns
        // null.
        if (output.size() + read > limit) {
            return null
        }
        output.write(buffer, 0, read)
    }
}

fun weightUpdatePayload(weight: Double, note: String): Map<String, Any?> {
    return mapOf("weight" to weight, "note" to note.trim())
}

/**
 * Both unauthorized and forbidden responses end the session.
 */
fun shouldClearSession(status: Int): Boolean {
    return status == 401 || status == 403
}
