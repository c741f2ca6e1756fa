package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.talnolin.app.R
import org.json.JSONObject

@Composable
internal fun BoxScope.HomeScreenBody(showNavigation: Boolean, data: JSONObject?, notificationsOpen: Boolean, onNotificationBounds: (Rect?) -> Unit, onNotifications: (() -> Unit)?, error: String, busy: Boolean, onRefresh: () -> Unit, firstRecordDismissed: Boolean, onboardingSkipped: Boolean, onPets: () -> Unit, onSkipOnboarding: () -> Unit, onHealth: (() -> Unit)?, onDismissFirstRecord: () -> Unit, notice: MutableState<String>, onFood: (() -> Unit)?, onReminders: (() -> Unit)?, onTodayCare: (() -> Unit)?, onComplete: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.page)
            .padding(top = Space.medium, bottom = Space.bottom + (if (showNavigation) 0.dp else 84.dp)),
        verticalArrangement = Arrangement.spacedBy(Space.page),
        horizontalAlignment = Alignment.Start
    ) {
        val user = data?.optJSONObject("user")
        val unread = data?.optInt("unreadNotifications", 0) ?: 0

        // A missing user or nickname falls back to the same default name.
        val nickname = user?.let { displayText(it, "nickname", "养宠家人") } ?: "养宠家人"
        val avatar = user?.let { displayText(it, "avatar") } ?: ""

        AppHeader(
            name = nickname,
            avatar = avatar,
            notificationsOpen = notificationsOpen,
            onNotificationBounds = onNotificationBounds,
            unread = unread,
            onRemind = { onNotifications?.invoke() ?: run { notice.value = "今日提醒已在下方列出。" } }
        )
        // The error sits above any content already loaded. hasData tells ErrorState whether
        // earlier data is still on screen.
        if (error.isNotEmpty()) ErrorState(error, hasData=data!=null, busy=busy, onRetry=onRefresh)
        // With no data, only the loading state appears, and only while busy. Otherwise the header
        // and any error are all that shows.
        if (data == null) { if (busy) HomeLoadingState() }
        else {
            val stats = data.optJSONObject("stats")
            // optInt would turn a missing or JSON-null companionDays into 0, so both cases pass
            // null to WelcomeCard instead.
            val days = if (stats != null && !stats.isNull("companionDays")) stats.optInt("companionDays") else null
            WelcomeCard(days)

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.tiny), verticalAlignment = Alignment.Top) {
                // A null callback leaves the screen in place and shows a notice instead.
                QuickAction("健康管理", Icons.Outlined.HealthAndSafety, Brand.green, Modifier.weight(1f)) { onHealth?.invoke() ?: run { notice.value = "健康管理将在后续阶段接入。" } }
                QuickAction("饮食记录", Icons.Outlined.Restaurant, Brand.orange, Modifier.weight(1f)) { onFood?.invoke() ?: run { notice.value = "饮食记录暂时无法打开。" } }
                QuickAction("日常提醒", Icons.Outlined.NotificationsNone, Brand.blue, Modifier.weight(1f)) { onReminders?.invoke() ?: run { notice.value = "今日提醒在下方，可直接完成。" } }
                QuickAction("未来照护", Icons.Outlined.FavoriteBorder, Brand.orange, Modifier.weight(1f)) { onTodayCare?.invoke() ?: run { notice.value = "未来照护暂时无法打开。" } }
            }

            val petCount = data.optJSONArray("pets")?.length() ?: 0
            val recordCount = stats?.optInt("healthRecordCount", 0) ?: 0
            // Sections render in the order homeSections returns them. A missing pets array or
            // health count counts as 0.
            homeSections(petCount, recordCount, firstRecordDismissed).forEach { section -> when(section) {
                HomeSection.Onboarding -> {
                    if (onboardingSkipped) EmptyState("还没有宠物档案", "已有账号的数据会在这里同步展示", R.drawable.mascot_cat_wave) else OnboardingCard(onPets, onSkipOnboarding)
                }
                HomeSection.FirstRecord -> FirstRecordCard(onHealth, onDismissFirstRecord)
                HomeSection.Tips -> CompanionTipsCard(data)
                HomeSection.Reminders -> {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.small), horizontalAlignment = Alignment.Start) {
                        // The trailing action opens the full reminder list when onReminders is
                        // given, otherwise it refreshes.
                        SectionHeader("今日提醒", trailing = if (onReminders != null) "查看全部" else "刷新", busy=busy, onTrailing = onReminders ?: onRefresh)
                        val reminders = data.optJSONArray("todayReminders")
                        if (reminders == null || reminders.length() == 0) {
                            EmptyState("今天暂无待办", "好好享受陪伴时光", R.drawable.mascot_dog_lying)
                        } else {
                            // getJSONObject throws JSONException if an entry is not an object, so
                            // every todayReminders entry must be one.
                            repeat(reminders.length()) { i -> ReminderCard(reminders.getJSONObject(i), busy, onComplete) }
                        }
                    }
                }
                HomeSection.HealthOverview -> HomeHealthOverview(data, onHealth)
                HomeSection.Expense -> MonthExpenseCard(data)
            } }
        }
    }
}
