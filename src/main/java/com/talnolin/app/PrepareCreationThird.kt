package com.talnolin.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Identical binding. Arity 2 covers the String argument and the suspend continuation.
 */
private class PrepareCreationThird(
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
     * boundReceiver must be a HomeModel, or this call throws.
     */
    override suspend fun invoke(argument: String) {
        (boundReceiver as HomeModel).prepareCreation(argument)
    }
}
