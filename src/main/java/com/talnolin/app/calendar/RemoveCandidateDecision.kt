/*
 * Possible outcomes for one removal candidate; only DELETE counts as deleted.
 */
package com.talnolin.app.calendar

enum class RemoveCandidateDecision { DROP_MISSING_BINDING, DELETE, REJECT }
