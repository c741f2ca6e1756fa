package com.talnolin.app

import android.graphics.Bitmap

// Loads an avatar bitmap for the given path through the home model.
internal class PetImageLoader(
    private val model: HomeModel,
) : suspend (String) -> Bitmap? {
    /**
     * Implements the suspend function type, so this can be passed wherever a loader lambda is
     * expected.
     */
    override suspend fun invoke(path: String): Bitmap? = model.avatar(path)
}
