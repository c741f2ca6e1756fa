/*
 * Builds the pet-care home screen and four stateless cards: a prompt to add a first pet, a prompt
 * to add a first health record, an orange welcome banner with a day count, and a reminder row with
 * a complete button. HomeScreen wraps HomeScreenBody in a Scaffold with an optional bottom
 * navigation bar and pull-to-refresh. It owns one notice string that either the navigation bar or
 * the body can set to raise a "coming soon" dialog. Data comes in as JSON from the caller, and
 * actions go back out through callback parameters, so the caller decides what refresh, completion
 * and navigation do. On the two prompt cards, a button backed by a nullable callback is disabled
 * while that callback is null.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnolin.app.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * data is the loaded JSON, or null before anything has loaded, and busy marks a request in flight.
 * Every parameter after onComplete has a default, either null or false or an empty lambda, so a
 * caller only has to supply data, busy, error, onRefresh and onComplete.
 */
@Composable
fun HomeScreen(data: JSONObject?, busy: Boolean, error: String, onRefresh: () -> Unit, onComplete: (String) -> Unit, onPets: (() -> Unit)?=null, onSearch: ((String) -> Unit)?=null, showNavigation: Boolean = true, onHealth: (() -> Unit)?=null, onSettings: (() -> Unit)?=null, onFood: (() -> Unit)?=null, onReminders: (() -> Unit)?=null, onTodayCare: (() -> Unit)?=null, onAccount: (() -> Unit)?=null, onNotifications:(()->Unit)?=null, notificationsOpen:Boolean=false, onNotificationBounds:(Rect)->Unit={}, onboardingSkipped:Boolean=false, onSkipOnboarding:()->Unit={}, firstRecordDismissed:Boolean=false, onDismissFirstRecord:()->Unit={}) {
    // A non-empty notice opens the dialog at the end of this function, and clearing it closes the
    // dialog. HomeScreenBody writes it too, so it is held as a state object.
    val notice = remember { mutableStateOf("") }
    // The zero insets stop Scaffold from adding system-bar padding itself. The body instead gets
    // innerPadding for the bottom bar plus statusBarsPadding, applied on the PullToRefreshBox
    // below.
    Scaffold(
        bottomBar = { if (showNavigation) BottomNavigation(onRefresh, { notice.value = it }, onPets = onPets, onAccount = onAccount) }, containerColor = Brand.ground, contentWindowInsets = WindowInsets(0,0,0,0)) { innerPadding ->
        PullToRefreshBox(busy && data != null, onRefresh, Modifier.fillMaxSize().padding(innerPadding).statusBarsPadding()) {
            // All arguments are positional, so their order must match HomeScreenBody's parameter
            // list exactly. The notice state object is passed itself, not its value, so the body
            // can set it.
            HomeScreenBody(showNavigation, data, notificationsOpen, onNotificationBounds, onNotifications, error, busy, onRefresh, firstRecordDismissed, onboardingSkipped, onPets, onSkipOnboarding, onHealth, onDismissFirstRecord, notice, onFood, onReminders, onTodayCare, onComplete)
        } }
    // Tapping outside the dialog and pressing the confirm button both clear notice. Clearing it
    // removes the dialog on the next recomposition.
    if (notice.value.isNotEmpty()) AlertDialog(onDismissRequest = { notice.value = "" }, confirmButton = { PetActionButton({ notice.value = "" }) { Text("知道了") } }, title = { Text("即将开放") }, text = { Text(notice.value) })
}

/**
 * The skip choice is reported through onSkip, and this card keeps no dismissed flag of its own.
 */
@Composable internal fun OnboardingCard(onAddPet: (() -> Unit)?, onSkip: () -> Unit) {
    Surface(shape=RoundedCornerShape(Radius.card), color=Brand.surface) {
        Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement=Arrangement.spacedBy(Space.small)) {
            Icon(Icons.Outlined.Pets,null,Modifier.size(28.dp),tint=Brand.orange)
            Text("开始建立第一份宠物档案",style=Type.cardTitle)
            Text("添加宠物后，就可以记录健康、提醒和日常花费。",color=Brand.muted,style=Type.small)
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(Space.small)) {
                // When onAddPet is null the button is disabled, and the safe call makes a click do
                // nothing.
                PetActionButton({onAddPet?.invoke()},enabled=onAddPet!=null){Text("添加我的宠物")}
                TextButton(onSkip){Text("稍后再说")}
            }
        }
    }
}

/**
 * The "go record" button only works when onOpenHealth is non-null, while the close button always
 * calls onDismiss.
 */
@Composable internal fun FirstRecordCard(onOpenHealth: (() -> Unit)?, onDismiss: () -> Unit) {
    Surface(shape=RoundedCornerShape(Radius.card), color=Brand.surface) {
        Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement=Arrangement.spacedBy(Space.small)) {
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(Space.small)) {Icon(Icons.Outlined.FavoriteBorder,null,Modifier.size(24.dp),tint=Brand.green);Text("记第一条健康记录",style=Type.cardTitle,maxLines=1,overflow=TextOverflow.Ellipsis,modifier=Modifier.weight(1f))}
            // With Arrangement.End the close button and the filled action button sit together at
            // the right edge, separated by a small spacer.
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.End) {TextButton(onDismiss){Text("关闭")}; Spacer(Modifier.width(Space.small)); Button(onClick={onOpenHealth?.invoke()},enabled=onOpenHealth!=null,shape=RoundedCornerShape(Radius.small),colors=ButtonDefaults.buttonColors(containerColor=Brand.orange,contentColor=Brand.onAccent)){Text("去记录")}}
        }
    }
}

/**
 * A null days shows a placeholder text in the title font size and leaves out the day unit. A
 * number is instead shrunk so it fits beside the mascot image.
 */
@Composable internal fun WelcomeCard(days: Int?) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.hero)).background(Brand.orange)) {
        val daysText = days?.toString() ?: "待同步"
        // The photo takes 44% of the width, capped at 168dp. For example, a 360dp width gives
        // 158.4dp, and a 400dp width gives 176dp, which is capped to 168dp.
        val photoWidth = minOf(maxWidth * 0.44f, 168.dp)
        val textWidth = maxWidth - photoWidth - Space.large - Space.tiny - 28.dp
        // Dividing by fontScale turns the dp width into an sp budget. For example, 180dp of room
        // at fontScale 1.5 gives 120.
        val textWidthSp = textWidth.value / LocalDensity.current.fontScale
        // The size is the smaller of the normal number size and the budget divided by the
        // character count times 0.62, but never below 18sp. For example, a budget of 120 with
        // "1234" gives 120 / 2.48 ≈ 48.4sp.
        val numberSize = if (days == null) Type.title.fontSize else minOf(Type.number.fontSize.value, textWidthSp / (daysText.length * 0.62f)).coerceAtLeast(18f).sp
        // Both rings are centred on the card and drawn larger than the card, so only their arcs
        // appear. The outer ring is solid and the inner one is dashed 8dp on, 6dp off.
        Canvas(Modifier.matchParentSize()) { drawCircle(Brand.onAccent.copy(alpha=.16f), radius=size.maxDimension*0.78f, style=Stroke(1.dp.toPx())); drawCircle(Brand.onAccent.copy(alpha=.25f), radius=size.maxDimension*0.52f, style=Stroke(1.dp.toPx(), pathEffect=PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()))) ) }
        // Offsetting a 168dp circle 42dp past the bottom-right corner leaves part of it cut off by
        // the rounded clip on the banner.
        Box(Modifier.align(Alignment.BottomEnd).offset(42.dp,42.dp).size(168.dp).background(Brand.heroStart.copy(alpha=.42f), CircleShape))
        // The image takes the width computed in photoWidth, so the text column next to it can use
        // the rest.
        Image(painterResource(R.drawable.mascot_pair), null, Modifier.align(Alignment.BottomEnd).width(photoWidth).height(138.dp))
        // The column gets only the width left of the photo and is at least 144dp tall, which sets
        // the banner's minimum height.
        Column(
            modifier = Modifier.width(maxWidth - photoWidth).heightIn(min = 144.dp).padding(Space.large, Space.large, Space.tiny, Space.large),
            verticalArrangement = Arrangement.Center
        ) {
            Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(Space.tiny)) { Box(Modifier.size(6.dp).background(Brand.heroStart, CircleShape)); Text("Pawmark · DAILY CARE", color=Brand.onAccent, style=Type.small.copy(fontWeight=FontWeight.Bold,letterSpacing=1.sp), maxLines=1) }
            Text("一起走过的日子", color=Brand.onAccent, fontWeight=FontWeight.SemiBold, style=Type.body)
            Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
                // Baseline alignment keeps the large number and the smaller unit text on one text
                // line, despite their different font sizes.
                Text(daysText, color=Brand.onAccent, style=Type.number.copy(fontSize=numberSize), maxLines=1, modifier=Modifier.alignByBaseline())
                if (days != null) Text(" 天", color=Brand.onAccent, style=Type.body, modifier=Modifier.alignByBaseline())
            }
            Text("每一份陪伴，都有迹可循", color=Brand.onAccent, style=Type.small, maxLines=1)
        }
    }
}

/**
 * The title allows two lines and the pet name one line; both end in an ellipsis when they
 * overflow.
 */
@Composable internal fun ReminderCard(item: JSONObject, busy: Boolean, onComplete: (String) -> Unit) {
    Surface(shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Row(Modifier.fillMaxWidth().padding(start=Space.page,top=Space.medium,end=Space.small,bottom=Space.medium), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.medium)) {
            Icon(Icons.Outlined.NotificationsActive,null,modifier=Modifier.size(24.dp),tint=Brand.orange)
            Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(Space.tiny)) {
                Text(item.displayText("title","待办提醒"),style=Type.cardTitle,maxLines=2,overflow=TextOverflow.Ellipsis)
                Text(item.displayText("petName","全家"),style=Type.small,color=Brand.muted,maxLines=1,overflow=TextOverflow.Ellipsis)
            }
            // getString throws a JSONException if the item has no "id", so every reminder passed
            // in needs one. The button is disabled while busy, so taps are ignored until the
            // current request finishes.
            PetActionButton({onComplete(item.getString("id"))},enabled=!busy) { Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(Space.tiny)){Icon(Icons.Outlined.Check,null,Modifier.size(16.dp));Text("完成")} }
        }
    }
}
