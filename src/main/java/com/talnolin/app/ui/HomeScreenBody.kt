/*
 * Builds the scrollable home dashboard from one JSON payload, which may be null. A header shows
 * the nickname, avatar and unread badge. Below it come an optional error banner and then either a
 * loading spinner or the dashboard content. The content is a welcome card, four quick-action
 * tiles, and a list of sections chosen by homeSections. Tip, health and expense cards each read
 * the shared "stats", "todayReminders" and "upcoming" entries through objectItems and hand derived
 * counts to the insight builders in the data package. Every optional navigation callback falls
 * back to writing a message into the shared notice state when it is null.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.R
import com.talnolin.app.data.companionTips
import com.talnolin.app.data.financeInsight
import com.talnolin.app.data.healthInsight
import com.talnolin.app.data.homeHealthOverview
import org.json.JSONObject

@Composable
internal fun BoxScope.HomeScreenBody(showNavigation: Boolean, data: JSONObject?, notificationsOpen: Boolean, onNotificationBounds: (Rect) -> Unit, onNotifications: (() -> Unit)?, error: String, busy: Boolean, onRefresh: () -> Unit, firstRecordDismissed: Boolean, onboardingSkipped: Boolean, onPets: (() -> Unit)?, onSkipOnboarding: () -> Unit, onHealth: (() -> Unit)?, onDismissFirstRecord: () -> Unit, notice: MutableState<String>, onFood: (() -> Unit)?, onReminders: (() -> Unit)?, onTodayCare: (() -> Unit)?, onComplete: (String) -> Unit) {
    // When navigation is hidden, an extra 84.dp is added below the page bottom spacing.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.page)
            .padding(top = Space.medium, bottom = Space.bottom + (if (showNavigation) 0.dp else 84.dp)),
        verticalArrangement = Arrangement.spacedBy(Space.page),
        horizontalAlignment = Alignment.Start
    ) {
        // Every read below uses opt* accessors, so missing keys give null, 0 or the given fallback
        // instead of throwing; a null payload gives an unread count of 0.
        val user = data?.optJSONObject("user")
        val unread = data?.optInt("unreadNotifications", 0) ?: 0

        // A missing user object falls back to the same fixed nickname and an empty avatar.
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
        // The error banner sits above the content, so a failed refresh still shows the data
        // already loaded beneath it.
        if (error.isNotEmpty()) ErrorState(error, hasData=data!=null, busy=busy, onRetry=onRefresh)
        // With no payload and no request running, nothing is drawn below the header and the
        // optional error.
        if (data == null) { if (busy) HomeLoadingState() }
        else {
            val stats = data.optJSONObject("stats")
            // isNull is also true for an absent key, so days is null unless the server sends a
            // value; optInt alone would turn a missing value into 0.
            val days = if (stats != null && !stats.isNull("companionDays")) stats.optInt("companionDays") else null
            WelcomeCard(days)

            // The four tiles share the row width equally through weight(1f).
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.tiny), verticalAlignment = Alignment.Top) {
                QuickAction("健康管理", Icons.Outlined.HealthAndSafety, Brand.green, Modifier.weight(1f)) { onHealth?.invoke() ?: run { notice.value = "健康管理将在后续阶段接入。" } }
                QuickAction("饮食记录", Icons.Outlined.Restaurant, Brand.orange, Modifier.weight(1f)) { onFood?.invoke() ?: run { notice.value = "饮食记录暂时无法打开。" } }
                QuickAction("日常提醒", Icons.Outlined.NotificationsNone, Brand.blue, Modifier.weight(1f)) { onReminders?.invoke() ?: run { notice.value = "今日提醒在下方，可直接完成。" } }
                QuickAction("未来照护", Icons.Outlined.FavoriteBorder, Brand.orange, Modifier.weight(1f)) { onTodayCare?.invoke() ?: run { notice.value = "未来照护暂时无法打开。" } }
            }

            val petCount = data.optJSONArray("pets")?.length() ?: 0
            val recordCount = stats?.optInt("healthRecordCount", 0) ?: 0
            // The sections are drawn in the order homeSections returns them, chosen from the pet
            // count, the health record count and whether the first-record card was dismissed.
            homeSections(petCount, recordCount, firstRecordDismissed).forEach { section -> when(section) {
                HomeSection.Onboarding -> {
                    // After the user skips onboarding, a passive empty state replaces the
                    // onboarding card.
                    if (onboardingSkipped) EmptyState("还没有宠物档案", "已有账号的数据会在这里同步展示", R.drawable.mascot_cat_wave) else OnboardingCard(onPets, onSkipOnboarding)
                }
                HomeSection.FirstRecord -> FirstRecordCard(onHealth, onDismissFirstRecord)
                HomeSection.Tips -> CompanionTipsCard(data)
                HomeSection.Reminders -> {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.small), horizontalAlignment = Alignment.Start) {
                        // The trailing button opens the full reminder list when that callback
                        // exists, and otherwise reloads the dashboard; it is disabled while a
                        // request is running.
                        SectionHeader("今日提醒", trailing = if (onReminders != null) "查看全部" else "刷新", busy=busy, onTrailing = onReminders ?: onRefresh)
                        val reminders = data.optJSONArray("todayReminders")
                        // A missing reminder array is treated the same as an empty one.
                        if (reminders == null || reminders.length() == 0) {
                            EmptyState("今天暂无待办", "好好享受陪伴时光", R.drawable.mascot_dog_lying)
                        } else {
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

@Composable
private fun AppHeader(name: String, avatar: String, notificationsOpen: Boolean, onNotificationBounds: (Rect) -> Unit, unread: Int, onRemind: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.medium)) {
        PetAvatar("", name, Modifier.size(44.dp), avatar)
        Column(Modifier.weight(1f)) {
            Text("你好，$name", style = Type.cardTitle, color = Brand.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("今天也一起好好照顾它", style = Type.small, color = Brand.muted)
        }
        // The notification overlay draws its own bell over these bounds, so they are reported on
        // every layout pass.
        IconButton(onRemind, Modifier.onGloballyPositioned { onNotificationBounds(it.boundsInRoot()) }) {
            // The badge appears only for a positive count and is capped in text, for example 120
            // shows as "99+" and 7 as "7".
            BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 99) "99+" else unread.toString()) } }) {
                // The icon is filled while the notification panel is open and outlined otherwise.
                Icon(if (notificationsOpen) Icons.Filled.Notifications else Icons.Outlined.Notifications, "通知")
            }
        }
    }
}

@Composable
private fun HomeLoadingState() {
    Box(Modifier.fillMaxWidth().padding(vertical = Space.section), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Space.small)) {
            CircularProgressIndicator(color = Brand.orange)
            Text("正在读取今日照护...", color = Brand.muted, style = Type.small)
        }
    }
}

@Composable
private fun QuickAction(label: String, icon: ImageVector, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Surface(onClick, modifier, shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.padding(vertical = Space.medium), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
            // The icon sits on a circle of its own tint at 12% opacity.
            Box(Modifier.size(40.dp).background(color.copy(alpha = .12f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(22.dp), tint = color)
            }
            Text(label, style = Type.small, color = Brand.ink, maxLines = 1)
        }
    }
}

@Composable
private fun SectionHeader(title: String, trailing: String, busy: Boolean, onTrailing: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = Type.title, modifier = Modifier.weight(1f))
        // Disabling the button while busy blocks a second refresh or navigation before the current
        // request finishes.
        TextButton(onTrailing, enabled = !busy) { Text(trailing, color = Brand.orange) }
    }
}

// The dashboard's object entries under key; a missing list reads as empty.
private fun JSONObject.objectItems(key: String): List<JSONObject> =
    optJSONArray(key)?.let { list -> (0 until list.length()).mapNotNull(list::optJSONObject) }.orEmpty()

@Composable
private fun HomeCard(title: String, icon: ImageVector, tint: Color, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                Icon(icon, null, Modifier.size(20.dp), tint = tint)
                Text(title, style = Type.cardTitle)
            }
            content()
        }
    }
}

@Composable
private fun CompanionTipsCard(data: JSONObject) {
    // A missing stats object becomes an empty one, so the counts below read as 0 and the top
    // category as an empty string.
    val stats = data.optJSONObject("stats") ?: JSONObject()
    val today = data.objectItems("todayReminders")
    val upcoming = data.objectItems("upcoming")
    val pets = data.objectItems("pets")
    // Due reminders split into overdue and still pending today; vaccines are counted over both lists.
    val overdue = today.count { it.optBoolean("isOverdue") }
    // For example, 5 reminders today with 2 overdue give pendingCare 3, overdueCare 2 and
    // todayReminders 5. petsWithoutWeight counts pets whose weight is absent or JSON null.
    val tips = companionTips(
        petCount = pets.size,
        memberCount = stats.optInt("memberCount"),
        companionDays = stats.optInt("companionDays"),
        healthRecordCount = stats.optInt("healthRecordCount"),
        pendingCare = today.size - overdue,
        upcomingCare = upcoming.size,
        overdueCare = overdue,
        pendingVaccine = (today + upcoming).count { it.optString("type") == "VACCINE" },
        todayReminders = today.size,
        petsWithoutWeight = pets.count { it.isNull("weight") },
        topExpenseCategory = stats.optString("topExpenseCategory"),
    )
    HomeCard("陪伴小贴士", Icons.Outlined.FavoriteBorder, Brand.orange) {
        tips.forEach { tip ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Tips with tone "care" are highlighted in orange.
                Text(tip.title, style = Type.bodyStrong, color = if (tip.tone == "care") Brand.orange else Brand.ink)
                Text(tip.detail, style = Type.small, color = Brand.muted)
            }
        }
    }
}

@Composable
private fun HomeHealthOverview(data: JSONObject, onHealth: (() -> Unit)?) {
    // Unlike the other cards, stats stays nullable here, so recordCount is null rather than 0 when
    // stats is missing.
    val stats = data.optJSONObject("stats")
    val today = data.objectItems("todayReminders")
    val digest = data.optJSONObject("weeklyDigest") ?: JSONObject()
    // Here pendingCare is all of today's reminders, overdue ones included, whereas the tips card
    // subtracts them. Digest keys that are missing add 0, so healthRecords 2 and weights 1 with no
    // other keys give recentActivity 3.
    val summary = homeHealthOverview(
        recordCount = stats?.optInt("healthRecordCount"),
        pendingCare = today.size,
        pendingVaccine = (today + data.objectItems("upcoming")).count { it.optString("type") == "VACCINE" },
        // This week's records of every kind count as recent activity.
        recentActivity = listOf("healthRecords", "weights", "foodRecords", "completedReminders").sumOf { digest.optInt(it) },
        overdueCare = today.count { it.optBoolean("isOverdue") },
    )
    val insight = healthInsight(summary)
    HomeCard("健康概览", Icons.Outlined.Shield, Brand.green) {
        Text("健康记录 ${summary.recordCount} 条 · 待办照护 ${summary.pendingCare} 项 · 疫苗待办 ${summary.pendingVaccine} 项", style = Type.small, color = Brand.muted)
        Text(insight.title, style = Type.bodyStrong, color = if (insight.tone == "care") Brand.orange else Brand.ink)
        Text(insight.detail, style = Type.small, color = Brand.muted)
        // The link to the health records appears only when that navigation is available.
        if (onHealth != null) TextButton(onHealth) { Text("查看健康档案", color = Brand.orange) }
    }
}

@Composable
private fun MonthExpenseCard(data: JSONObject) {
    val stats = data.optJSONObject("stats") ?: JSONObject()
    // Missing expense or income values are passed as 0.0, and a missing category as an empty
    // string.
    val insight = financeInsight(stats.optDouble("monthExpense", 0.0), stats.optDouble("monthIncome", 0.0), stats.optString("topExpenseCategory"))
    HomeCard("本月花费", Icons.AutoMirrored.Outlined.ReceiptLong, Brand.blue) {
        // A "warn" tone switches the title to the danger colour.
        Text(insight.title, style = Type.bodyStrong, color = if (insight.tone == "warn") Brand.danger else Brand.ink)
        Text(insight.detail, style = Type.small, color = Brand.muted)
    }
}
