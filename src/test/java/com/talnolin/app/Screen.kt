package com.talnolin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * An activity under Robolectric (MainActivity unless another is given), driven through Compose's
 * semantics tree in every window: dialogs and sheets have windows of their own.
 */
class Screen(open: () -> ComponentActivity = { Robolectric.buildActivity(MainActivity::class.java).setup().get() }) {
    init {
        // Frames run only as the clock moves: with the free-running choreographer a bottom sheet
        // or a spinner asks for frames without end and the looper never idles.
        ShadowChoreographer.setPaused(true)
        // Compose keeps one frame dispatcher for the main thread for the whole JVM; what an earlier
        // test's window had posted died with that test's looper, and the dispatcher would wait for
        // it forever. Each screen starts with a fresh one.
        val dispatcher = AndroidUiDispatcher::class.java.declaredConstructors.first { it.parameterCount == 2 }
            .apply { isAccessible = true }.newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper())) as AndroidUiDispatcher
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        main.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(main, dispatcher + dispatcher.frameClock)
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        // The view-model factory keeps the first test's Application; models of later tests would
        // read that test's preferences (its saved session among them).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    // Windows an earlier test's activity left registered; they are not this screen's.
    private val stale = allWindows()

    val activity: ComponentActivity = open()

    init {
        // An earlier test's models would go on working (refreshing their session, which every
        // client shares) beside this one's: their work ends here.
        shown?.viewModelStore?.clear()
        shown = activity
    }

    private companion object {
        var shown: ComponentActivity? = null
    }

    /**
     * Runs the main looper and [ms] of frames. State written outside composition is sent on first:
     * the watcher that would send it may belong to an earlier test's looper.
     */
    fun idle(ms: Long = 500) = repeat((ms / 50).toInt().coerceAtLeast(1)) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Compose measures a changed layout as it draws, and Robolectric's windows draw nothing.
        roots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    private fun allWindows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    // This screen's windows: the activity's and the sheets and dialogs it opened.
    private fun windows(): List<View> = allWindows() - stale.toSet()

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows().forEach(::walk)
        return found
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        // With native graphics no frame draws the window, and Compose lays out new content (lazy
        // rows, a page after a transition) only when drawn: lay it out here as Compose's own
        // test rule does.
        root.measureAndLayoutForTest()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        all
    }

    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.label() }.filter { it.isNotBlank() }

    fun has(text: String) = texts().any { text in it }

    /** Waits (the main looper running, IO work on its own threads) until the text shows, or is [gone]. */
    fun await(text: String, timeoutMs: Long = 20_000, gone: Boolean = false) {
        val end = System.currentTimeMillis() + timeoutMs
        while (has(text) == gone) {
            check(System.currentTimeMillis() < end) { "${if (gone) "still" else "no"} \"$text\" in ${texts()}" }
            idle(50)
            Thread.sleep(5)
        }
    }

    // The last node showing the text (the exact text before longer ones that hold it, 收入 before
    // 其他收入) that takes a click itself or through a parent: a button's text sits below it.
    private fun find(text: String): SemanticsNode {
        fun target(node: SemanticsNode) = generateSequence(node) { it.parent }
            .firstOrNull { SemanticsActions.OnClick in it.config || SemanticsActions.SetText in it.config }
        val shown = nodes().filter { it.label().contains(text) }
        return shown.filter { it.label().trim() == text }.mapNotNull(::target).lastOrNull() ?: shown.mapNotNull(::target).last()
    }

    fun click(text: String) {
        await(text)
        // A user waits for a disabled button (loading, busy) to come on before tapping it.
        val end = System.currentTimeMillis() + 20_000
        while (SemanticsProperties.Disabled in find(text).config) {
            check(System.currentTimeMillis() < end) { "\"$text\" stays disabled" }
            idle(50)
        }
        find(text).config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Clicks the control tagged [tag], for one whose text other controls share. */
    fun clickTag(tag: String) {
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /**
     * The login screen. An earlier test's session can outlive it and be restored; the app then
     * starts signed out, as a fresh install does.
     */
    fun signedOut() {
        val model = ViewModelProvider(activity)[HomeModel::class.java]
        while (!model.sessionReady) idle(50)
        if (model.signedIn) model.logout()
        await("忘记密码？")
    }

    /** Logs in on the login screen: phone, password, the agreement ticked. */
    fun logIn(phone: String, password: String) {
        type("手机号", phone)
        type("密码", password)
        tick()
        click("登录")
    }

    /** Ticks the first checkbox (the agreement on the sign-in pages). */
    fun tick() {
        nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types into the text field that shows [label]. */
    fun type(label: String, value: String) {
        await(label)
        // The label is a child of the field's node in the unmerged tree; a field labelled exactly
        // so wins over one whose label only contains it ("新密码" beside "确认新密码").
        fun SemanticsNode.shows(exact: Boolean): Boolean =
            (if (exact) label().trim() == label else label().contains(label)) || children.any { it.shows(exact) }
        val field = nodes().lastOrNull { SemanticsActions.SetText in it.config && it.shows(true) }
            ?: nodes().last { SemanticsActions.SetText in it.config && it.shows(false) }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Writes what the activity shows, its sheets and dialogs over it, as a PNG; real pixels need @GraphicsMode(NATIVE). */
    fun shot(file: File) {
        val window = activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        idle(100)
        // Sheets and dialogs have windows of their own, drawn over the activity's.
        val canvas = Canvas(bitmap)
        (windows() - window.decorView).forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
