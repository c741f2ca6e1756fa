/*
 * Builds a lambda that rechecks, on each call, whether this ticket is current.
 */
package com.talnolin.app

fun notificationWorkCheck(model: HomeModel, ticket: Long): () -> Boolean =
    { HomeModel.isNotificationWorkCurrent(model, ticket) }
