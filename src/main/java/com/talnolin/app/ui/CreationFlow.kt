package com.talnolin.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.talnolin.app.data.ApiFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal class CreationFlow(private val scope: CoroutineScope) {
    var active by mutableStateOf(false); private set
    var origin by mutableStateOf("home"); private set
    var source by mutableStateOf(Rect.Zero); private set
    var item by mutableStateOf<String?>(null); internal set
    var loading by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf(""); internal set
    var moving by mutableStateOf(false); internal set
    val menu = Animatable(0f)
    val form = Animatable(0f)
    var direct by mutableStateOf(false); private set
    var closingForm by mutableStateOf(false); private set
    private var openingForm: Job? = null
    private val motion = tween<Float>(260, easing = petMotionEasing)
    internal val phase get() = creationFormPhase(item != null, form.value, closingForm)

    fun open(route: String, bounds: Rect) {
        if (active || bounds == Rect.Zero) return
        direct = false
        origin = route
        source = bounds
        active = true
        moving = true
        error = ""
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
        if (active) return
        // Rect.Zero means the button hasn't been measured yet, so the form would have no origin to
        // grow from.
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
                form.snapTo(0f)
                prepare(kind)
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
                if (onFailure != null) {
                    onFailure(error)
                    // finish clears active, so the flow closes instead of showing the menu.
                    finish()
                } else {
                    // Without a failure callback, fall back to showing the menu.
                    direct = false
                    moving = true
                    menu.snapTo(0f)
                    menu.animateTo(1f, motion)
                }
            } finally {
                loading = null
                moving = false
            }
        }
    }

    fun close() {
        // Closing is ignored while an animation runs, a kind is loading, or a form is shown. That
        // form must leave through backForm.
        if (moving || loading != null || item != null) return
        moving = true
        scope.launch {
            try {
                menu.animateTo(0f, motion)
                active = false
            } finally {
                moving = false
            }
        }
    }

    fun choose(kind: String, prepare: suspend (String) -> Unit) {
        // Only one choice can start at a time, and none while a form is already showing.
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
        if (item == null || closingForm) return
        closingForm = true
        scope.launch {
            try {
                // The opening job is stopped first, so its animateTo(1f) can't fight the shrink to
                // 0f on the same Animatable.
                openingForm?.cancelAndJoin()
                moving = true
                form.animateTo(0f, tween(175, easing = petMotionEasing))
                returnToOrigin()
                // The menu is reset to hidden before the flow turns inactive.
                menu.snapTo(0f)
                finish()
            } finally {
                closingForm = false
                moving = false
            }
        }
    }

    fun finish() { active = false; item = null; error = "" }
}

/**
 * Closing wins over every other state, so the shrink shows even while progress is still at 1f. A
 * form counts as settled only once progress reaches exactly 1f.
 */
internal fun creationFormPhase(hasItem: Boolean, progress: Float, closing: Boolean) = when {
    closing -> CreationFormPhase.FormShrink
    hasItem && progress >= 1f -> CreationFormPhase.FormSettled
    hasItem -> CreationFormPhase.FormEnter
    else -> CreationFormPhase.MenuOnly
}
