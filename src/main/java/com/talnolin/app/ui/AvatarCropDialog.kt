/*
 * Lets the user pick an image from the system gallery, choose a square crop with drag gestures and
 * sliders, and get back the Uri of the cropped file. AvatarPicker launches the picker and holds
 * the chosen source. While that source is set it shows AvatarCropDialog, which decodes the image
 * off the main thread and keeps the crop center and zoom as fractions. Those fractions go through
 * avatarCropBounds both for the live preview and for the final cut made by
 * AvatarImages.cropToCache. Clearing the source, on either a finished crop or a dismiss, closes
 * the dialog and lets the picker launch again.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talnolin.app.data.AvatarImages
import com.talnolin.app.data.avatarCropBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The caller draws its own trigger through content, which receives the click handler and a busy
 * flag; enabled only gates launching, not the dialog that is already open.
 */
@Composable
fun AvatarPicker(
    enabled: Boolean,
    onCropped: (Uri) -> Unit,
    content: @Composable (onClick: () -> Unit, busy: Boolean) -> Unit
) {
    // Held as a string and parsed again when the dialog is shown; being saveable, a pending crop
    // survives activity recreation.
    var source by rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable, so the double-launch guard still holds if the activity is recreated while the
    // picker is open; the result callback resets it.
    var opening by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so a pending error is dropped on recreation; an empty string means there is
    // no error to show.
    var error by remember { mutableStateOf("") }
    // The callback runs for both a pick and a cancel; a cancel gives a null uri, so source stays
    // null and no dialog opens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        opening = false
        if (uri != null) source = uri.toString()
    }
    // Busy stays true from the moment the picker launches until the crop dialog is closed,
    // covering both stages.
    content(
        {
            // Clicks are ignored while disabled, while the picker is already open, or while a crop
            // is pending, so only one flow runs at a time.
            if (enabled && !opening && source == null) {
                opening = true
                try {
                    // If launching throws, the opening flag is rolled back so the trigger works
                    // again, and the error dialog appears.
                    picker.launch("image/*")
                } catch (_: Exception) {
                    opening = false
                    error = "无法打开图片选择器，请重试"
                }
            }
        },
        opening || source != null
    )
    // Both callbacks clear source first, which removes the dialog; onCropped then passes the
    // result to the caller.
    source?.let {
        AvatarCropDialog(Uri.parse(it), { cropped -> source = null; onCropped(cropped) }, { source = null })
    }
    if (error.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { error = "" },
            confirmButton = { PetActionButton({ error = "" }) { Text("知道了") } },
            title = { Text("无法使用图库") },
            text = { Text(error) }
        )
    }
}

@Composable
fun AvatarCropDialog(
    source: Uri,
    onCropped: (Uri) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on source, so a new Uri resets the image, loading and error state and shows the
    // spinner again; processing is not keyed.
    var image by remember(source) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(source) { mutableStateOf(true) }
    var processing by remember { mutableStateOf(false) }
    var error by remember(source) { mutableStateOf("") }
    // Center is a fraction of the image from 0 to 1, where 0.5 is the middle; the key is the
    // string form because saveable keys must be saveable values.
    var centerX by rememberSaveable(source.toString()) { mutableFloatStateOf(.5f) }
    var centerY by rememberSaveable(source.toString()) { mutableFloatStateOf(.5f) }
    var zoom by rememberSaveable(source.toString()) { mutableFloatStateOf(1f) }

    // Restarts when source changes, cancelling any decode still running for the previous Uri.
    LaunchedEffect(source) {
        try {
            // Decoded upright and at most 1024px a side; null means the file is no readable image.
            image = withContext(Dispatchers.IO) { decodeAvatarSource(context, source) }
            if (image == null) error = "图片无法读取，请重新选择"
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            error = "图片无法读取，请重新选择"
        } finally {
            // Runs whether decoding succeeded, returned null or threw, so the preview always ends
            // up showing either the image or a message.
            loading = false
        }
    }

    // Back presses and outside taps are ignored while a crop is being written, so the dialog
    // cannot close halfway through.
    Dialog(
        onDismissRequest = { if (!processing) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.padding(Space.page).widthIn(max = 480.dp).fillMaxWidth(),
            shape = RoundedCornerShape(Radius.card),
            color = Brand.surface
        ) {
            Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.item)) {
                Text("裁剪头像", style = MaterialTheme.typography.titleLarge)
                BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f)) {
                    // Diameter of the crop circle in dp; the square aspect ratio normally makes
                    // width and height equal.
                    val side = minOf(maxWidth, maxHeight)
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .size(side)
                            .clip(CircleShape)
                            .background(Brand.surfaceWarm)
                            .pointerInput(loading, processing) {
                                if (loading || processing) return@pointerInput
                                detectDragGestures { change, drag ->
                                    change.consume()
                                    // A drag is scaled by the circle size times zoom; with a 300px
                                    // circle at zoom 2 the step is 600px, so a 60px drag to the
                                    // right lowers centerX by 0.1.
                                    val stepX = with(density) { side.toPx() } * zoom
                                    val stepY = with(density) { side.toPx() } * zoom
                                    // The step is zero before the first layout, and this check
                                    // avoids dividing by it.
                                    if (stepX > 0 && stepY > 0) {
                                        // Clamped to the same 0 to 1 range the sliders use.
                                        centerX = (centerX - drag.x / stepX).coerceIn(0f, 1f)
                                        centerY = (centerY - drag.y / stepY).coerceIn(0f, 1f)
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Copied into a local so the null check smart-casts, which the delegated
                        // property does not allow.
                        val preview = image
                        if (preview == null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                if (loading) CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                                else Text("头像预览不可用", color = Brand.inkMuted)
                                if (error.isNotEmpty()) {
                                    Spacer(Modifier.height(8.dp))
                                    Text(error, color = Brand.warning)
                                }
                            }
                        } else {
                            // Draws exactly the square the confirm button cuts, from the same
                            // bounds, scaled to the circle.
                            val bounds = avatarCropBounds(preview.width, preview.height, zoom, centerX, centerY)
                            // The painter draws only the cropped region of the bitmap, and
                            // FillBounds stretches that square to fill the circle;
                            // remember(preview) keeps the converted bitmap across recompositions.
                            Image(
                                painter = BitmapPainter(
                                    remember(preview) { preview.asImageBitmap() },
                                    IntOffset(bounds.left, bounds.top),
                                    IntSize(bounds.size, bounds.size)
                                ),
                                contentDescription = "待裁剪头像预览",
                                contentScale = ContentScale.FillBounds,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
                Text("拖动调整中心，滑动调整缩放。文件会在本机压缩为最长 1024px 的正方形图片。", color = Brand.inkMuted, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("缩放", color = Brand.inkMuted, modifier = Modifier.widthIn(min = 42.dp))
                    // Zoom runs from 1 to 3 and is passed to avatarCropBounds together with the
                    // center.
                    Slider(
                        value = zoom,
                        onValueChange = { zoom = it },
                        valueRange = 1f..3f,
                        enabled = !loading && !processing,
                        modifier = Modifier.weight(1f).tapTarget()
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("左右", color = Brand.inkMuted, modifier = Modifier.widthIn(min = 42.dp))
                    // Both position sliders are enabled only when zoom is above 1, though dragging
                    // still changes the center at zoom 1.
                    Slider(
                        value = centerX,
                        onValueChange = { centerX = it },
                        valueRange = 0f..1f,
                        enabled = !loading && !processing && zoom > 1f,
                        modifier = Modifier.weight(1f).tapTarget()
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("上下", color = Brand.inkMuted, modifier = Modifier.widthIn(min = 42.dp))
                    Slider(
                        value = centerY,
                        onValueChange = { centerY = it },
                        valueRange = 0f..1f,
                        enabled = !loading && !processing && zoom > 1f,
                        modifier = Modifier.weight(1f).tapTarget()
                    )
                }
                // When there is no image the error is already shown inside the circle, so it is
                // repeated here only once an image is loaded.
                if (error.isNotEmpty() && image != null) {
                    Text(error, color = Brand.error, style = MaterialTheme.typography.bodySmall)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Disabled during processing, matching the dismiss guard on the dialog.
                    PetActionButton("取消", enabled = !processing, secondary = true, onClick = onDismiss)
                    PetActionButton(
                        text = "确认裁剪",
                        loading = processing,
                        enabled = image != null,
                        modifier = Modifier.widthIn(min = 132.dp, max = 168.dp)
                    ) {
                        // Set before launching so the dismiss guard, the drag block and the
                        // sliders all lock at once.
                        processing = true
                        // A new attempt clears the previous failure message.
                        error = ""
                        scope.launch {
                            try {
                                val output = withContext(Dispatchers.IO) {
                                    // The bounds are recomputed from the current zoom and center
                                    // with the same function the preview uses, so the file matches
                                    // what was shown.
                                    val picture = image ?: throw IllegalStateException("图片为空")
                                    AvatarImages.cropToCache(context, picture, avatarCropBounds(picture.width, picture.height, zoom, centerX, centerY))
                                }
                                // Resumes on the composition scope after the IO work; in
                                // AvatarPicker this clears source, which removes this dialog.
                                onCropped(output)
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (_: Exception) {
                                error = "裁剪失败，请再试一次"
                            } finally {
                                // Always clears the flag, so after a failure the controls unlock
                                // and the error appears below the sliders.
                                processing = false
                            }
                        }
                    }
                }
            }
        }
    }
}
