package com.talnolin.app.calendar

/**
 * What to do when an UPDATE of the local events row affects 0 rows while we hold a server id.
 */
enum class UpsertRecovery {
    REBUILD_INSERT,
    RETHROW,
}
