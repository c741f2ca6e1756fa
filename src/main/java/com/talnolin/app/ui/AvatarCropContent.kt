package com.talnolin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.avatarCropBounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AvatarCropContent(
    private val zoomState: MutableFloatState,
    private val centerXState: MutableFloatState,
    private val centerYState: MutableFloatState,
    private val imageState: MutableState<Bitmap?>,
    private val processingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onCropped: (Uri) -> Unit,
) {
    @Composable
    operator fun invoke() {
        var zoom by zoomState
        var centerX by centerXState
        var centerY by centerYState
        val image by imageState
        var processing by processingState
        val loading by loadingState
        var error by errorState
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(Space.page),
            verticalArrangement = Arrangement.spacedBy(Space.medium),
        ) {
            // 平移取景中心，再以 avatarCropBounds 算出的区域中心回写
            fun move(bitmap: Bitmap, dx: Float, dy: Float) {
                // Accessibility actions call this directly and ignore the slider's enabled flag,
                // so this check is what freezes the framing while a save runs.
                if (processing) return
                val bounds = avatarCropBounds(
                    imageWidth = bitmap.width,
                    imageHeight = bitmap.height,
                    zoom = zoom,
                    centerX = centerX + dx,
                    centerY = centerY + dy,
                )
                // Stores back the centre of the region avatarCropBounds returned, not the
                // requested one, so the saved centre always matches the drawn region. It stays a
                // fraction of the bitmap size: a 200-px region at left 100 in a 1000-px-wide image
                // gives 0.2.
                centerX = (bounds.left + bounds.size / 2f) / bitmap.width
                centerY = (bounds.top + bounds.size / 2f) / bitmap.height
            }

            Text("裁剪头像", style = Type.title)
            Text(
                "拖动照片调整位置，双指或滑块缩放 · 1:1 正方形",
                color = Brand.muted,
                style = Type.small,
            )
            // A local copy lets the compiler smart-cast the delegated state to non-null, and the
            // lambdas below capture this one bitmap.
            val cropImage = image
            if (cropImage != null) {
                // 正方形裁剪框：拖动调整位置，滑块/双指调整缩放；
                // 取景区域与确认保存时的输出矩形共用同一公式，预览所见即所得。
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Brand.ground)
                        .border(2.dp, Brand.orange)
                        .testTag("avatar-crop-square")
                        .semantics {
                            contentDescription = "正方形头像裁剪区域，可拖动调整照片位置"
                            customActions = listOf(
                                CustomAccessibilityAction("向左移动取景区域") {
                                    // Each action shifts the centre by 5% of the image along one
                                    // axis.
                                    move(cropImage, -0.05f, 0f)
                                    true
                                },
                                CustomAccessibilityAction("向右移动取景区域") {
                                    move(cropImage, 0.05f, 0f)
                                    true
                                },
                                CustomAccessibilityAction("向上移动取景区域") {
                                    move(cropImage, 0f, -0.05f)
                                    true
                                },
                                CustomAccessibilityAction("向下移动取景区域") {
                                    move(cropImage, 0f, 0.05f)
                                    true
                                },
                            )
                        }
                        .pointerInput(cropImage, processing) {
                            detectTransformGestures { _, pan, zoomChange, _ ->
                                if (processing) return@detectTransformGestures
                                // Kept in 1..4 to match the slider's valueRange. Pinching past
                                // either end stops at the bound.
                                zoom = (zoom * zoomChange).coerceIn(1f, 4f)
                                // Pan arrives in canvas pixels and is turned into a fraction of
                                // the canvas, so a 50-px drag on a 500-px canvas shifts the centre
                                // by 0.1.
                                move(
                                    cropImage,
                                    pan.x / size.width.toFloat(),
                                    pan.y / size.height.toFloat(),
                                )
                            }
                        },
                ) {
                    val bounds = avatarCropBounds(
                        imageWidth = cropImage.width,
                        imageHeight = cropImage.height,
                        zoom = zoom,
                        centerX = centerX,
                        centerY = centerY,
                    )
                    drawIntoCanvas { canvas ->
                        canvas.nativeCanvas.drawBitmap(
                            cropImage,
                            Rect(bounds.left, bounds.top, bounds.left + bounds.size, bounds.top + bounds.size),
                            RectF(0f, 0f, size.width, size.height),
                            Paint(Paint.FILTER_BITMAP_FLAG),
                        )
                    }
                }
                Text(
                    "缩放 ${"%.1f".format(zoom)} 倍",
                    color = Brand.muted,
                    style = Type.small,
                )
                Slider(
                    value = zoom,
                    onValueChange = {
                        zoom = it
                        move(cropImage, 0f, 0f)
                    },
                    modifier = Modifier
                        .testTag("avatar-crop-zoom")
                        .semantics { contentDescription = "头像裁剪缩放" },
                    enabled = !processing,
                    valueRange = 1f..4f,
                )
                Text(
                    "确认后压缩为最多 384 × 384 像素、64 KB 的 JPG",
                    color = Brand.muted,
                    style = Type.small,
                )
            } else if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            // Cleared at the start of each confirm, so only the latest failure is shown.
            if (error.isNotBlank()) {
                Text(error, color = Brand.danger, style = Type.body)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PetActionButton(onClick = onDismiss, enabled = !processing) {
                    Text("取消")
                }
                Button(
                    onClick = {
                        val source = cropImage ?: return@Button
                        if (processing) return@Button
                        processing = true
                        error = ""
                        // 输出矩形与预览取景框同公式 → 确认后的头像即预览所见
                        val bounds = avatarCropBounds(
                            imageWidth = source.width,
                            imageHeight = source.height,
                            zoom = zoom,
                            centerX = centerX,
                            centerY = centerY,
                        )
                        scope.launch {
                            // A null result means failure: onFailure has already set the error
                            // text and onCropped is skipped.
                            compressAndSaveAvatar(
                                context = context,
                                bitmap = source,
                                bounds = bounds,
                                onFailure = { error = it },
                            )?.let { uri ->
                                onCropped(uri)
                            }
                            // Reset whether the save succeeded or not, which re-enables the
                            // controls.
                            processing = false
                        }
                    },
                    modifier = Modifier.testTag("avatar-crop-confirm"),
                    enabled = cropImage != null && !processing,
                ) {
                    Text("确认")
                }
            }
        }
    }
}
