/*
 * Drives an "add" overlay that either reveals a menu by growing a rounded rectangle from a
 * button's on-screen bounds, or opens a form directly while the button shows a spinner.
 * CreationFlow holds the shared state as Compose snapshot state and runs every transition as a
 * coroutine on the injected scope. CreationOverlay reads that state each frame to draw the scrim,
 * the menu, the spinner or the form, and it blocks touches while a transition or load is running.
 * RecordFab records its root-relative bounds so callers can pass them to open or openForm. Those
 * calls ignore or reject Rect.Zero, so the button must be laid out before the flow can start.
 */
package com.talnolin.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.ApiFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class CreationFlow(private val scope: CoroutineScope) {
    /**
     * Gates the whole overlay: CreationOverlay composes nothing while this is false.
     */
    var active by mutableStateOf(false); private set
    var origin by mutableStateOf("home"); private set
    /**
     * Root-coordinate bounds of the button that started the flow; the reveal grows from here and
     * the spinner and toggle are placed here.
     */
    var source by mutableStateOf(Rect.Zero); private set
    /**
     * Non-null only after prepare succeeded for that kind; while set, close and choose are ignored
     * and the overlay shows the form.
     */
    var item by mutableStateOf<String?>(null); internal set
    /**
     * Holds the kind whose prepare call is still running, so the matching menu row can show a
     * spinner and input stays blocked.
     */
    var loading by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf(""); internal set
    /**
     * True while a menu or form animation runs; close, choose and the menu rows use it to refuse
     * input mid-transition.
     */
    var moving by mutableStateOf(false); internal set
    val menu = Animatable(0f)
    val form = Animatable(0f)
    /**
     * True when openForm skipped the menu; the overlay then hides the scrim, menu and toggle and
     * shows the spinner instead.
     */
    var direct by mutableStateOf(false); private set
    var closingForm by mutableStateOf(false); private set
    /**
     * Kept so backForm can cancel a form that is still preparing or animating in before it starts
     * animating the form out.
     */
    private var openingForm: Job? = null
    private val motion = tween<Float>(260, easing = petMotionEasing)
    /**
     * For example, with item set, form.value 0.5 and closingForm false, this is Opening; once
     * form.value reaches 1f it becomes Visible.
     */
    internal val phase get() = creationFormPhase(item != null, form.value, closingForm)

    fun open(route: String, bounds: Rect) {
        // RecordFab reports Rect.Zero until it is first positioned, so a tap before layout is
        // ignored instead of revealing from the corner.
        if (active || bounds == Rect.Zero) return
        direct = false
        origin = route
        source = bounds
        active = true
        moving = true
        error = ""
        // Snapping to 0f makes each reveal start at the button even if a previous menu animation
        // stopped partway, and finally clears moving even when the coroutine is cancelled.
        scope.launch {
            try {
                menu.snapTo(0f)
                menu.animateTo(1f, motion)
            } finally {
                moving = false
            }
        }
    }

    fun openForm(
        route: String,
        kind: String,
        bounds: Rect,
        prepare: suspend (String) -> Unit,
        onFailure: ((String) -> Unit)? = null,
    ) {
        // Unlike open, zero bounds here are reported through onFailure so the caller can tell the
        // user to retry.
        if (active) return
        if (bounds == Rect.Zero) {
            onFailure?.invoke("新增按钮尚未就绪，请稍后重试。")
            return
        }
        direct = true
        origin = route
        source = bounds
        active = true
        loading = kind
        error = ""
        openingForm = scope.launch {
            try {
                // The form progress is reset before prepare runs, so the form is still hidden at
                // 0f when item is set and the overlay switches to it.
                form.snapTo(0f)
                prepare(kind)
                // item is assigned only after prepare returns, so a failed prepare never shows the
                // form; moving is raised next so input stays blocked during the entry animation.
                item = kind
                moving = true
                form.animateTo(1f, tween(210, easing = petMotionEasing))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Only ApiFailure and IllegalStateException messages are shown to the user; any
                // other exception, such as an I/O failure, gets the generic connection message.
                error = if (exception is ApiFailure || exception is IllegalStateException) {
                    exception.message ?: "暂时无法打开，请重试。"
                } else {
                    "连接中断，请检查网络后重新选择。"
                }
                // finish clears active, so the overlay disappears and the caller's callback is the
                // only place the error is shown.
                if (onFailure != null) {
                    onFailure(error)
                    finish()
                } else {
                    // Without a failure callback, fall back to showing the menu.
                    direct = false
                    // moving stays true for the menu reveal and is cleared by the finally below
                    // after the animation ends.
                    moving = true
                    menu.snapTo(0f)
                    menu.animateTo(1f, motion)
                }
            } finally {
                // Runs on success, failure and cancellation, so the spinner and the touch block
                // never stay on after this job ends.
                loading = null
                moving = false
            }
        }
    }

    fun close() {
        // The menu cannot close while it animates, while a kind is loading, or while a form is
        // open; backForm handles the form case.
        if (moving || loading != null || item != null) return
        moving = true
        scope.launch {
            try {
                menu.animateTo(0f, motion)
                // active is cleared only after the collapse finishes, so the overlay stays
                // composed while it animates out; if the animation is cancelled, active stays
                // true.
                active = false
            } finally {
                moving = false
            }
        }
    }

    /**
     * Runs from a menu row, unlike openForm, which skips the menu; prepare runs before the form is
     * reset, and a failure leaves the menu open with error shown below the rows.
     */
    fun choose(kind: String, prepare: suspend (String) -> Unit) {
        if (moving || loading != null || item != null) return
        loading = kind
        error = ""
        openingForm = scope.launch {
            try {
                prepare(kind)
                form.snapTo(0f)
                item = kind
                moving = true
                form.animateTo(1f, tween(210, easing = petMotionEasing))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = if (exception is ApiFailure || exception is IllegalStateException) {
                    exception.message ?: "暂时无法打开，请重试。"
                } else {
                    "连接中断，请检查网络后重新选择。"
                }
            } finally {
                loading = null
                moving = false
            }
        }
    }

    fun backForm(returnToOrigin: () -> Unit = {}) {
        // A second back press during the exit animation is ignored; with no form open there is
        // nothing to animate out.
        if (item == null || closingForm) return
        closingForm = true
        scope.launch {
            try {
                // Joining waits for a pending open to unwind, including its finally that clears
                // moving, so the moving flag raised on the next line is not cleared early by that
                // job.
                openingForm?.cancelAndJoin()
                moving = true
                form.animateTo(0f, tween(175, easing = petMotionEasing))
                // The caller navigates only after the form has fully animated out, and the menu is
                // reset to 0f so a later open reveals from the button again.
                returnToOrigin()
                menu.snapTo(0f)
                finish()
            } finally {
                closingForm = false
                moving = false
            }
        }
    }

    /**
     * direct, origin, source and both animation values are left as they are; open and openForm
     * overwrite or reset them when the flow next starts.
     */
    fun finish() { active = false; item = null; error = "" }
}

/**
 * The keys passed to choose and prepare come from here; event has no branch in the icon mapping
 * and uses the default icon.
 */
internal val creationMenuActions = listOf(
    CreationMenuAction("event", "记录事件", "疫苗、驱虫、用药与日常情况"),
    CreationMenuAction("reminder", "添加提醒", "安排下一次照护与重复提醒"),
    CreationMenuAction("finance", "记一笔", "记录养宠支出或收入"),
)

internal fun creationFormPhase(
    hasForm: Boolean,
    progress: Float,
    closing: Boolean,
): CreationFormPhase = when {
    // Closing is tested before progress, so a form at progress 1f that is being dismissed reports
    // Closing rather than Visible.
    !hasForm -> CreationFormPhase.Closed
    closing -> CreationFormPhase.Closing
    progress < 1f -> CreationFormPhase.Opening
    else -> CreationFormPhase.Visible
}

/**
 * Linear interpolation of each edge; for example, start (0,0,56,56), end (16,100,376,500) and
 * progress 0.5 give (8,50,216,278).
 */
internal fun creationRevealBounds(start: Rect, end: Rect, progress: Float): Rect =
    Rect(
        start.left + (end.left - start.left) * progress,
        start.top + (end.top - start.top) * progress,
        start.right + (end.right - start.right) * progress,
        start.bottom + (end.bottom - start.bottom) * progress,
    )

/**
 * Clips the whole modified node, background included, to the animated rounded rectangle.
 */
private fun Modifier.reveal(
    rect: Rect,
    radius: Float,
    fill: Color,
): Modifier = drawWithContent {
    drawCreationReveal(rect, radius, fill)
}

// Fills the rounded reveal bounds and draws the content clipped to them.
fun ContentDrawScope.drawCreationReveal(
    rect: Rect,
    radius: Float,
    fill: Color,
) {
    val path = Path().apply {
        addRoundRect(RoundRect(rect, CornerRadius(radius)))
    }
    // The fill is drawn before the content inside the same clip, so the revealed area is opaque
    // behind the menu.
    clipPath(path) {
        drawRect(fill)
        this@drawCreationReveal.drawContent()
    }
}

@Composable
fun CreationOverlay(
    flow: CreationFlow,
    prepare: suspend (String) -> Unit,
    formContent: @Composable () -> Unit,
) {
    // Because of this early return, the remembered values below are dropped when the flow
    // deactivates and start fresh on the next open.
    if (!flow.active) return
    val density = LocalDensity.current
    // Starts at the button bounds so the first frame reveals nothing outside the button until the
    // menu panel reports where it sits.
    val menuBounds = remember { mutableStateOf(flow.source) }
    val hostSize = remember { mutableStateOf(Rect.Zero) }
    // Inside the menu branches below this is always menu.value; the 0f case only matters for the
    // shared bounds computation.
    val progress = if (flow.direct || flow.item != null) 0f else flow.menu.value
    val bounds = creationRevealBounds(flow.source, menuBounds.value, progress)
    val radius = with(density) { 24.dp.toPx() }
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .pointerInput(flow.moving, flow.loading, flow.closingForm) {
                if (flow.moving || flow.loading != null || flow.closingForm) {
                    // Swallows touches while the overlay is busy.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                }
            }.onGloballyPositioned {
                hostSize.value = Rect(0f, 0f, it.size.width.toFloat(), it.size.height.toFloat())
            }
            .semantics { paneTitle = "添加到栖侣" },
    ) {
        if (!flow.direct && flow.item == null) {
            // The scrim darkens up to 22% ink alpha as the menu opens, and tapping it closes the
            // menu unless it is animating or loading.
            Box(
                Modifier.fillMaxSize().background(Brand.ink.copy(alpha = progress * 0.22f))
                    .clickable(
                        enabled = !flow.moving && flow.loading == null,
                        onClickLabel = "关闭添加菜单",
                        role = null,
                        onClick = flow::close,
                    ),
            )
        }
        // The menu panel sits just above the bottom edge of the source button.
        val menuBottom = with(density) { (hostSize.value.height - flow.source.bottom).coerceAtLeast(0f).toDp() }
        // Example at density 1: host height 800, button bottom 720, so menuBottom is 80dp and the
        // panel's bottom edge is 60dp above the host's, 20dp below the button's bottom.
        val menuBottomSpace = (menuBottom - 20.dp).coerceAtLeast(0.dp)
        val menuAvailableHeight = maxHeight - menuBottomSpace
        // With maxHeight 700dp this gives 624dp; the 48dp floor keeps a scrollable panel when the
        // button sits near the top.
        val menuMaxHeight = (menuAvailableHeight - 16.dp).coerceAtLeast(48.dp)
        if (!flow.direct && flow.item == null) {
            Box(Modifier.fillMaxSize().reveal(bounds, radius, Brand.surface)) {
                // The empty clickable without indication absorbs taps on the panel so they do not
                // reach the scrim and close the menu, and the content fades in with the reveal
                // progress.
                Column(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = menuBottomSpace)
                        .widthIn(max = 480.dp).fillMaxWidth().padding(horizontal = 16.dp)
                        .heightIn(max = menuMaxHeight)
                        .onGloballyPositioned { menuBounds.value = it.boundsInRoot() }
                        .background(Brand.surface, RoundedCornerShape(24.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ).verticalScroll(rememberScrollState()).padding(20.dp)
                        .graphicsLayer { alpha = progress },
                ) {
                    Text("添加到栖侣", Modifier.semantics { heading() }, style = Type.title)
                    Text(
                        "给陪伴留下一笔记录",
                        Modifier.padding(top = 4.dp, bottom = 12.dp),
                        color = Brand.muted,
                        style = Type.small,
                    )
                    // All rows are disabled while any kind loads, so only one prepare call can run
                    // at a time from the menu.
                    for (action in creationMenuActions) {
                        val (key, title, subtitle) = action
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = Space.small)
                                .clip(RoundedCornerShape(Radius.control))
                                .background(Brand.peach).clickable(
                                    enabled = !flow.moving && flow.loading == null,
                                    onClickLabel = action.accessibilityLabel,
                                    role = Role.Button,
                                ) { flow.choose(key, prepare) }.semantics {
                                    contentDescription = action.accessibilityLabel
                                }
                                .heightIn(min = 76.dp)
                                .padding(horizontal = Space.medium, vertical = Space.medium),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val icon = when (key) {
                                "finance" -> Icons.AutoMirrored.Outlined.ReceiptLong
                                "reminder" -> Icons.Outlined.NotificationsActive
                                "pet" -> Icons.Outlined.Pets
                                "care" -> Icons.Outlined.Checklist
                                "food" -> Icons.Outlined.Restaurant
                                else -> Icons.AutoMirrored.Outlined.EventNote
                            }
                            Icon(icon, null, Modifier.size(26.dp), tint = Brand.orange)
                            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                                Text(title, style = Type.cardTitle)
                                Text(
                                    subtitle,
                                    Modifier.padding(top = 4.dp),
                                    color = Brand.muted,
                                    style = Type.small,
                                )
                            }
                            // Only the row whose kind is loading swaps its chevron for a spinner.
                            if (flow.loading == key) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.Outlined.ChevronRight,
                                    null,
                                    Modifier.size(20.dp),
                                    tint = Brand.muted,
                                )
                            }
                        }
                    }
                    // A polite live region lets screen readers announce a failed choose without
                    // moving focus.
                    if (flow.error.isNotBlank()) {
                        Text(
                            flow.error,
                            Modifier.padding(vertical = 8.dp).semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                            color = Brand.danger,
                            style = Type.body,
                        )
                    }
                    // Because the panel's bottom lies 20dp below the source button's bottom, this
                    // space keeps the last row clear of that area.
                    Spacer(Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp))
                }
            }
        }
        if (!flow.direct && flow.item == null) {
            // Drawn at the source button's position, so the close control appears where the user
            // tapped to open the menu.
            CreationToggleButton(
                label = "关闭添加菜单",
                modifier = Modifier.offset(
                    x = with(density) { flow.source.left.toDp() },
                    y = with(density) { flow.source.top.toDp() },
                ),
                progress = progress,
                enabled = !flow.moving && flow.loading == null && flow.item == null,
                onClick = flow::close,
            )
        }
        // On the direct path nothing else is drawn until the form arrives; the touch block above
        // stays active because loading is set.
        if (flow.direct && flow.item == null) {
            // The touched button stays in place as a spinner while the form loads.
            Box(
                Modifier.offset(
                    x = with(density) { flow.source.left.toDp() },
                    y = with(density) { flow.source.top.toDp() },
                ).size(with(density) { flow.source.width.toDp() })
                    .background(Brand.orange, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(24.dp).semantics { contentDescription = "正在准备表单" },
                    color = Brand.onAccent,
                    strokeWidth = 2.dp,
                )
            }
        }
        if (flow.item != null) {
            Box(
                Modifier.matchParentSize().pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                },
            )
            // moving is true in every phase except Visible, including Opening. progress is passed
            // as a lambda so the form reads the animation value where it uses it.
            CompositionLocalProvider(
                LocalCreationFormPlacement.provides(
                    CreationFormPlacement(
                        anchor = flow.source,
                        progress = { flow.form.value },
                        moving = flow.phase != CreationFormPhase.Visible,
                        dockButton = !flow.direct,
                    ),
                ),
            ) {
                formContent()
            }
        }
    }
}

/**
 * The bounds stay Rect.Zero until the first layout pass, and open and openForm ignore or reject
 * that value.
 */
@Composable
fun RecordFab(
    label: String,
    modifier: Modifier = Modifier,
    onClick: (Rect) -> Unit,
) {
    val source = remember { mutableStateOf(Rect.Zero) }
    RecordFabFace(
        icon = Icons.Outlined.Add,
        label = label,
        modifier = modifier.onGloballyPositioned { source.value = it.boundsInRoot() },
        trailingModifier = Modifier.testTag("record-add-fab"),
    ) { onClick(source.value) }
}

@Composable
fun RecordFabFace(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    primary: Boolean = true,
    trailingModifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A non-primary face is disabled and drawn in the line color with no shadow; a primary face
    // rises from 6dp to 12dp shadow while pressed.
    Surface(
        onClick = onClick,
        modifier = modifier.size(size).then(trailingModifier).semantics {
            contentDescription = label
            role = Role.Button
        },
        enabled = primary,
        shape = CircleShape,
        color = if (primary) Brand.orange else Brand.line,
        contentColor = if (primary) Brand.onAccent else Brand.muted,
        shadowElevation = when {
            pressed && primary -> 12.dp
            primary -> 6.dp
            else -> 0.dp
        },
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp))
        }
    }
}
