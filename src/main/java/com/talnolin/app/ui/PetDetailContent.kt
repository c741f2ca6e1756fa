/*
 * Renders the body of a pet's detail screen as one vertical column, drawing each section from the
 * loaded PetDetail and from the separate food, health, weight and timeline lists and flags the
 * caller supplies. Nothing is owned here: every list, busy flag, error and callback comes from the
 * caller, and each user action goes straight back out through a callback. While saving is true the
 * reminder, food and health sections are left out. At the bottom, either a permission notice or
 * the transfer, return and delete actions appear, depending on canDelete and canReturnHome.
 */
package com.talnolin.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Vaccines
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnolin.app.data.FoodRecord
import com.talnolin.app.data.HealthRecord
import com.talnolin.app.data.PetDetail
import com.talnolin.app.data.PetTimeline
import com.talnolin.app.data.PetWeightRecord

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from within an animated-visibility
 * content lambda; the shown body does not use the scope itself. A null onReminders hides the
 * reminder button, and a null onHealthRetry falls back to onRefresh.
 */
@Composable
internal fun AnimatedVisibilityScope.PetDetailContent(
    detail: PetDetail?,
    canWrite: Boolean,
    saving: Boolean,
    healthSectionRequester: BringIntoViewRequester,
    timeline: PetTimeline?,
    timelineBusy: Boolean,
    timelineError: String?,
    onTimelineRetry: () -> Unit,
    timelineHasMore: Boolean,
    onTimelineShowMore: () -> Unit,
    canDelete: Boolean,
    canReturnHome: Boolean,
    onReminders: (() -> Unit)?,
    foodRecords: List<FoodRecord>,
    foodTotal: Int,
    foodBusy: Boolean,
    foodError: String?,
    onAddFood: () -> Unit,
    onFoodRetry: () -> Unit,
    onOpenFood: (FoodRecord) -> Unit,
    onHealth: () -> Unit,
    healthRecords: List<HealthRecord>,
    onOpenHealthRecord: (HealthRecord) -> Unit,
    weights: List<PetWeightRecord>,
    healthBusy: Boolean,
    healthError: String?,
    onRecordWeight: (Double, String) -> Unit,
    onHealthRetry: (() -> Unit)?,
    onRefresh: () -> Unit,
    focusWeightId: String?,
    onTransferPet: (String, String) -> Unit,
    busy: Boolean,
    transferStage: MutableState<Int>,
    returnStage: MutableState<Int>,
    onDelete: () -> Unit,
    deleteStage: MutableState<Int>
) {
    // Section spacing comes from Space.section, so every top-level child below is separated by the
    // same gap.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.section)
    ) {
        // With detail still null the column is emitted but stays empty; every section, including
        // the timeline, waits for the detail to load.
        detail?.let { loaded ->
            val pet = loaded.pet
            // Shown only to members who cannot write; the same canWrite flag is also handed to the
            // food and health sections.
            if (!canWrite) {
                Text(
                    "只读成员 · 无法编辑档案",
                    color = Brand.muted,
                    style = Type.small
                )
            }

            ProfileGroup(
                title = "基本资料",
                icon = Icons.Outlined.Pets
            ) {
                PetBasicInfoContent(pet = pet)
            }

            // While saving, this whole block is skipped, so the reminder header and both reminder
            // cards are removed rather than disabled.
            if (!saving) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.medium)) {
                    // The outer row keeps at least 40dp so the header holds its height whether or
                    // not the trailing button is present.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 40.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Weight 1f lets the icon and title take the remaining width, pushing the
                        // optional button to the end of the row.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Space.small)
                        ) {
                            Icon(
                                Icons.Outlined.EventAvailable,
                                null,
                                tint = Brand.orange,
                                modifier = Modifier.size(20.dp)
                            )
                            Text("疫苗与驱虫提醒", style = Type.title)
                        }
                        // The button appears only when a reminder callback is given; the same
                        // nullable callback is passed to HealthOverview as onManageReminders.
                        onReminders?.let { openReminders ->
                            TextButton(
                                onClick = openReminders,
                                enabled = !saving,
                                modifier = Modifier
                                    .heightIn(min = 40.dp),
                                contentPadding = PaddingValues(horizontal = Space.tiny, vertical = 0.dp)
                            ) { Text("设置 / 新增", fontWeight = FontWeight.Medium) }
                        }
                    }
                    // Both cards read their dates from the loaded detail rather than from pet.
                    ReminderCard("下次疫苗", detail.nextVaccine, Icons.Outlined.Vaccines)
                    ReminderCard("下次驱虫", detail.nextDeworming, Icons.Outlined.Shield)
                }
            }

            ProfileGroup(
                title = "照护备忘",
                icon = Icons.Outlined.FavoriteBorder
            ) {
                PetCareNotesContent(pet = pet)
            }

            // Food and health are hidden together with the reminders while saving; the care-notes
            // group above and the timeline below stay visible.
            if (!saving) {
                ProfileGroup(
                    title = "饮食记录",
                    icon = Icons.Outlined.Restaurant
                ) {
                    // FoodTodayContent takes a non-null error string, so a null foodError is
                    // passed through orEmpty.
                    FoodTodayContent(
                        foodRecords = foodRecords,
                        foodTotal = foodTotal,
                        foodBusy = foodBusy,
                        foodError = foodError.orEmpty(),
                        canWrite = canWrite,
                        onAddFood = onAddFood,
                        onFoodRetry = onFoodRetry,
                        onOpenFood = onOpenFood
                    )
                }

                // Attaching healthSectionRequester here lets the caller scroll the health section
                // into view. The requester is attached only while saving is false, since the whole
                // block is skipped otherwise.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(healthSectionRequester),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The health retry falls back to onRefresh when no dedicated handler is given,
                    // so with onHealthRetry null a retry reloads through the general refresh.
                    HealthOverview(
                        detail = loaded,
                        onAddHealth = onHealth,
                        records = healthRecords,
                        onOpenRecord = onOpenHealthRecord,
                        weights = weights,
                        healthBusy = healthBusy,
                        healthError = healthError,
                        canWrite = canWrite,
                        onRecordWeight = onRecordWeight,
                        onHealthRetry = onHealthRetry ?: onRefresh,
                        onManageReminders = onReminders,
                        focusWeightId = focusWeightId
                    )
                }
            }

            // The timeline has its own busy, error and paging inputs, independent of the health
            // and food sections, and it stays visible while saving.
            GrowthTimeline(
                timeline = timeline,
                busy = timelineBusy,
                errorMessage = timelineError,
                onRetry = onTimelineRetry,
                hasMore = timelineHasMore,
                onShowMore = onTimelineShowMore
            )

            // This notice and the actions surface below use complementary conditions, so exactly
            // one of them is shown. With both flags false only the notice appears; with either
            // flag true only the actions appear.
            if (!canDelete && !canReturnHome) {
                Text(
                    "此宠物由创建人管理转交和移除权限，请联系原创建人处理。",
                    color = Brand.muted,
                    style = Type.small
                )
            }

            // Shown whenever the detail is loaded, after the timeline and before any actions.
            Text(
                "健康信息来自家庭记录，档案体重与称重记录分别展示。",
                color = Brand.muted,
                style = Type.small
            )

            // The three stage holders belong to the caller and are passed in as MutableState.
            // Whatever ProfileActionsContent writes to them lives outside this composable.
            if (canDelete || canReturnHome) {
                Surface(
                    shape = RoundedCornerShape(Radius.card),
                    color = Brand.surface,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // All three stage holders are forwarded whichever permission flag is true, and
                    // saving and busy are passed through unchanged.
                    ProfileActionsContent(
                        canDelete = canDelete,
                        onTransferPet = onTransferPet,
                        saving = saving,
                        busy = busy,
                        transferStage = transferStage,
                        canReturnHome = canReturnHome,
                        returnStage = returnStage,
                        onDelete = onDelete,
                        deleteStage = deleteStage
                    )
                }
            }
        }
    }
}
