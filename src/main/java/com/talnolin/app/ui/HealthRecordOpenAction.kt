/*
 * A reusable no-argument callback that hands its fixed record to onRecord when invoked.
 */
package com.talnolin.app.ui

import com.talnolin.app.data.HealthRecord

internal class HealthRecordOpenAction(
    private val onRecord: (HealthRecord) -> Unit,
    private val record: HealthRecord
) : () -> Unit {
    override fun invoke() = onRecord(record)
}
