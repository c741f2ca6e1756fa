package com.talnolin.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same binding as PrepareCreationFirst. The name and descriptor must match prepareCreation's
 * signature.
 */
private class PrepareCreationSecond(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    HomeModel::class.java,
    "prepareCreation",
    "prepareCreation(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String) -> Unit {
    /**
     * The receiver cast fails unless this was constructed with a HomeModel.
     */
    override suspend fun invoke(argument: String) {
        (boundReceiver as HomeModel).prepareCreation(argument)
    }
}
