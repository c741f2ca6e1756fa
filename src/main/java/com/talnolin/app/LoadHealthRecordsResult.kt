/*
 * Fetches a pet's health records as a Result: exceptions become failures, but
 * CancellationException is rethrown so cancellation propagates.
 */
package com.talnolin.app

import com.talnolin.app.data.HealthRecord
import java.util.concurrent.CancellationException

suspend fun loadHealthRecordsResult(model: HomeModel, requestedPetId: String): Result<List<HealthRecord>> = try {
    Result.success(model.api.allHealthRecords(requestedPetId))
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}
