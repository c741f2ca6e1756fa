/*
 * Tells the weight editor whether to create a record or edit one.
 */
package com.talnolin.app.ui

import com.talnolin.app.data.PetWeightRecord

internal sealed class WeightEditor {
    object Create : WeightEditor()
    data class Edit(val record: PetWeightRecord) : WeightEditor()
}
