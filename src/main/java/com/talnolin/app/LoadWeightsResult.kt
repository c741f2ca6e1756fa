/*
 * Fetches a pet's weight records as a Result: exceptions become failures, but
 * CancellationException is rethrown so cancellation propagates.
 */
package com.talnolin.app

import com.talnolin.app.data.PetWeightRecord
import java.util.concurrent.CancellationException

suspend fun loadWeightsResult(model: HomeModel, requestedPetId: String): Result<List<PetWeightRecord>> = try {
    Result.success(model.api.weights(requestedPetId))
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}
