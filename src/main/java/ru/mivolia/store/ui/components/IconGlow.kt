/*
 * Derives an accent color from an icon image and paints it as a fading glow at the top of the
 * screen. rememberIconAccent runs extractIconAccent for the current url after a short delay. That
 * function loads the image with Coil on the IO dispatcher, picks a Palette swatch and adjusts it
 * with boostForGlow. The nullable result goes to IconColorGlow, which animates toward it and shows
 * the theme accent while it is null. Any exception during loading or analysis is caught and
 * becomes null.
 */
package ru.mivolia.store.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import androidx.annotation.ColorInt
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.mivolia.store.ui.theme.MivoliaColors

/**
 * Извлекает доминирующий цвет из иконки приложения через Palette.
 * Возвращает null, если иконку не удалось загрузить или проанализировать.
 */
suspend fun extractIconAccent(context: Context, url: String?): Color? {
    // A null, empty or whitespace-only url skips loading and yields null.
    if (url.isNullOrBlank()) return null
    return withContext(Dispatchers.IO) {
        runCatching {
            val request = ImageRequest.Builder(context)
                .data(url)
                .allowHardware(false) // нужно для чтения пикселей
                .size(128)
                .build()

            // A failed load is not a SuccessResult, so the safe cast gives null and the block
            // returns null.
            val result = Coil.imageLoader(context).execute(request)
            val drawable = (result as? SuccessResult)?.drawable ?: return@runCatching null

            val bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                // A drawable with no backing bitmap is drawn into a new ARGB_8888 bitmap.
                // coerceAtLeast(1) stops an intrinsic size of -1, meaning no intrinsic size, from
                // giving an invalid bitmap dimension.
                Bitmap.createBitmap(
                    drawable.intrinsicWidth.coerceAtLeast(1),
                    drawable.intrinsicHeight.coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                ).also { created ->
                    val canvas = Canvas(created)
                    // Bounds must be set before draw, or the drawable paints nothing into the
                    // bitmap.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
            }

            // Приоритет свотчей: vibrant > lightVibrant > darkVibrant > muted > dominant
            val palette = Palette.from(bitmap)
                .clearFilters()
                .maximumColorCount(16)
                .generate()

            // If Palette finds none of these swatches, the result is null.
            val swatch = palette.vibrantSwatch
                ?: palette.lightVibrantSwatch
                ?: palette.darkVibrantSwatch
                ?: palette.mutedSwatch
                ?: palette.dominantSwatch

            swatch?.rgb?.let { Color(boostForGlow(it)) }
        }.getOrNull()
    }
}

/**
 * Слегка поднимает насыщенность и приводит яркость к средней зоне.
 */
private fun boostForGlow(@ColorInt rgb: Int): Int {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(rgb, hsl)
    // For example, saturation 0.2 becomes 0.23 and is then raised to 0.35, while 0.85 becomes
    // 0.9775 and is capped at 0.9.
    hsl[1] = (hsl[1] * 1.15f).coerceIn(0.35f, 0.9f) // насыщенность
    // Lightness 0.1 rises to 0.38 and 0.9 drops to 0.62, so near-black or near-white icons still
    // give a mid-tone glow.
    hsl[2] = hsl[2].coerceIn(0.38f, 0.62f)          // яркость в рабочем диапазоне
    return ColorUtils.HSLToColor(hsl)
}

/**
 * Держит результат извлечения цвета для конкретной иконки.
 */
@Composable
fun rememberIconAccent(url: String?): Color? {
    val context = LocalContext.current
    // The state is recreated when url changes, so the old color is dropped and null is returned
    // until the new extraction finishes.
    val state = remember(url) { mutableStateOf<Color?>(null) }
    // When url changes, the previous effect is cancelled, including its delay and load, before a
    // new one starts.
    LaunchedEffect(url) {
        delay(120) // небольшая задержка перед загрузкой иконки
        state.value = extractIconAccent(context, url)
    }
    return state.value
}

/**
 * Анимированное свечение сверху экрана с цветом, извлечённым из иконки.
 * Плавно перетекает между цветами.
 */
@Composable
fun IconColorGlow(
    color: Color?,
    modifier: Modifier = Modifier,
    height: Dp = 340.dp,
    intensity: Float = 0.55f
) {
    // The theme's accent is shown while the color is null.
    val animated by animateColorAsState(
        targetValue = color ?: MivoliaColors.Accent,
        animationSpec = tween(500),
        label = "iconGlow"
    )

    // Alpha falls from intensity at the top to 55% and then 18% of it, then to transparent. With
    // the default 0.55 that is 0.55, about 0.30, about 0.10 and 0.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(
                Brush.verticalGradient(
                    colorStops = *arrayOf(
                        0.00f to animated.copy(alpha = intensity),
                        0.35f to animated.copy(alpha = intensity * 0.55f),
                        0.70f to animated.copy(alpha = intensity * 0.18f),
                        1.00f to Color.Transparent
                    )
                )
            )
    )
}
