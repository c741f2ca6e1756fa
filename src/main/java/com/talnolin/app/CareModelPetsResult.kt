/*
 * Fetches the pet list from api, returning any thrown exception as a failed Result instead of
 * throwing.
 */
package com.talnolin.app

import com.talnolin.app.data.Pet

suspend fun CareModel.petsResult(): Result<List<Pet>> = runCatching { api.pets() }
