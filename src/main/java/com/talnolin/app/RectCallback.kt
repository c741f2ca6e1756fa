package com.talnolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.talnolin.app.ui.CreationFlow

/**
 * Rect callback that forwards bounds, null included, and the hint to handleCreationRect.
 */
class RectCallback(
  private val text: String,
  private val hint: String,
  private val creation: CreationFlow,
  private val model: HomeModel,
  private val valueState: MutableState<String>,
  private val visibleState: MutableState<Boolean>,
  private val boundsState: MutableState<Rect?>
) : (Rect?) -> Unit {
  override fun invoke(rect: Rect?) {
    handleCreationRect(
      text = text,
      hint = hint,
      creation = creation,
      model = model,
      valueState = valueState,
      visibleState = visibleState,
      boundsState = boundsState,
      rect = rect
    )
  }
}

/**
 * Keeps the latest bounds of the creation anchor; the anchored field shows only while it has a
 * place on screen, and an empty field starts from [hint].
 */
fun handleCreationRect(
  text: String,
  hint: String,
  creation: CreationFlow,
  model: HomeModel,
  valueState: MutableState<String>,
  visibleState: MutableState<Boolean>,
  boundsState: MutableState<Rect?>,
  rect: Rect?
) {
  boundsState.value = rect
  visibleState.value = rect != null && creation.active
  if (valueState.value.isEmpty()) valueState.value = text.ifEmpty { hint }
}
