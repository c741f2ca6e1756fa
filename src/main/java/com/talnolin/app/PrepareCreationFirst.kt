package com.talnolin.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to HomeModel.prepareCreation. Arity 2 counts the String plus the continuation.
 */
private class PrepareCreationFirst(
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
     * Throws ClassCastException if the bound receiver is not a HomeModel.
     */
    override suspend fun invoke(argument: String) {
        (boundReceiver as HomeModel).prepareCreation(argument)
    }
}
