package com.talnolin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.talnolin.app.R
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Round pet picture: the stored avatar through LocalPetImageCache/LocalPetImageLoader, else the
 * species mascot, else a pets icon. The caller sizes it through modifier.
 */
@Composable
fun PetAvatar(
    species: String,
    name: String,
    modifier: Modifier = Modifier,
    avatarKey: String = "",
) {
    val loader = LocalPetImageLoader.current
    val imageCache = LocalPetImageCache.current
    // Keyed on the avatar, so another pet never shows the previous pet's picture while loading.
    var bitmap by remember(avatarKey, loader, imageCache) {
        mutableStateOf(avatarKey.takeIf { it.isNotBlank() }?.let { imageCache?.invoke(it) })
    }
    LaunchedEffect(avatarKey, loader) {
        if (avatarKey.isNotBlank() && loader != null) {
            try {
                // A null result keeps the cached or fallback picture.
                loader(avatarKey)?.let { bitmap = it }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed load leaves the fallback picture.
            }
        }
    }
    // Locale.ROOT keeps "dog" and "Dog" matching on every device locale.
    val mascot = when (species.uppercase(Locale.ROOT)) {
        "DOG" -> R.drawable.mascot_dog_sit
        "CAT" -> R.drawable.mascot_cat_sit
        else -> null
    }
    Box(modifier.clip(CircleShape).background(Brand.peach), contentAlignment = Alignment.Center) {
        val shown = bitmap
        when {
            shown != null -> Image(shown.asImageBitmap(), "${name}头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            mascot != null -> Image(painterResource(mascot), "${name}形象", Modifier.fillMaxSize().padding(Space.tiny))
            else -> Icon(Icons.Outlined.Pets, "${name}形象", Modifier.fillMaxSize(0.5f), tint = Brand.orange)
        }
    }
}
