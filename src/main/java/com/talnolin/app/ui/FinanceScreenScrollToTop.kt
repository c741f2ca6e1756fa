package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll reaches the first item; needs a coroutine.
 */
private suspend fun scrollToTop(list: LazyListState) = list.animateScrollToItem(index = 0)
