/*
 * Loads a pet's health records and weights in parallel, then writes them into the model only when
 * isActivePetHealthRequest accepts this request. Each load yields a Result, so one failure keeps
 * the other's data.
 */
package com.talnolin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadDetailHealthAndWeights(model: HomeModel, requestedPetId: String, request: Int) {
    val recordsDeferred = async { loadHealthRecordsResult(model, requestedPetId) }
    val weightsDeferred = async { loadWeightsResult(model, requestedPetId) }
    val records = recordsDeferred.await()
    val weights = weightsDeferred.await()
    if (isActivePetHealthRequest(
            requestedPetId,
            model.detailId,
            model.route,
            request,
            model.detailHealthRequest
        )
    ) {
        // A failed load keeps the previous list, and the error text names which load failed.
        if (records.isSuccess) model.detailHealthRecords = records.getOrThrow()
        if (weights.isSuccess) model.detailWeights = weights.getOrThrow()
        model.detailHealthError = when {
            records.isFailure && weights.isFailure -> "健康数据暂时无法读取"
            records.isFailure -> "健康记录暂时无法读取"
            weights.isFailure -> "体重趋势暂时无法读取"
            else -> ""
        }
    }
}
