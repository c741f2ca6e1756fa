/*
 * Builds the token request's query parameters, hashes certificate bytes into the package
 * signature, and reads the verification result.
 */
package com.talnolin.app.auth

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

fun fusionTokenQuery(schemeCode: String, packageName: String, packageSign: String): Map<String, String> = mapOf(
    "Platform" to "Android",
    "PackageName" to packageName,
    "SchemeCode" to schemeCode,
    "DurationSeconds" to "3600",
    "PackageSign" to packageSign,
)

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun fusionPackageSignature(certificateBytes: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(certificateBytes).joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

/**
 * A null response or a missing flag counts as not passed.
 */
fun fusionVerifyPassed(response: JSONObject?): Boolean = response?.optBoolean("passed", false) == true
