/*
 * Card of pet management actions for transfer, return home and remove. Each button shows only when
 * its flags allow it. A press never acts directly: it sets the matching caller-owned stage to 1,
 * which a later confirmation step reads. The buttons split the row width equally and are disabled
 * while saving or busy.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun ProfileActionsContent(
    canDelete: Boolean,
    onTransferPet: ((String, String) -> Unit)?,
    saving: Boolean,
    busy: Boolean,
    transferStage: MutableState<Int>,
    canReturnHome: Boolean,
    returnStage: MutableState<Int>,
    onDelete: (() -> Unit)?,
    deleteStage: MutableState<Int>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(Space.medium),
        verticalArrangement = Arrangement.spacedBy(Space.small),
    ) {
        Text("宠物管理", style = Type.cardTitle)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.small),
        ) {
            // Transfer needs delete rights and a transfer callback, but that callback is never
            // invoked here.
            if (canDelete && onTransferPet != null) {
                val onClick = remember(transferStage) {
                    {
                        transferStage.value = 1
                    }
                }
                PetActionButton(onClick, Modifier.weight(1f), !saving && !busy) {
                    Text("转移")
                }
            }
            // Return home depends on canReturnHome alone, with no callback check.
            if (canReturnHome) {
                val onClick = remember(returnStage) {
                    {
                        returnStage.value = 1
                    }
                }
                PetActionButton(onClick, Modifier.weight(1f), !saving && !busy) {
                    Text("送回家")
                }
            }
            // Stage 1 is the value at which DeleteButton, given this same state, moves to stage 2
            // instead of deleting.
            if (canDelete && onDelete != null) {
                val onClick = remember(deleteStage) {
                    {
                        deleteStage.value = 1
                    }
                }
                PetActionButton(onClick, Modifier.weight(1f), !saving && !busy) {
                    Text("移除")
                }
            }
        }
    }
}
