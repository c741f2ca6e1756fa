/*
 * Server calls the coordinator relies on: issuing an auth token and checking a verify token.
 */
package com.talnolin.app.auth

interface FusionAuthBackend {
    suspend fun fetchAuthToken(): String
    suspend fun verifyToken(verifyToken: String): Boolean
}
