/*
 * Loads store artwork through Coil and shows it over a surfaceVariant background. Each composable
 * picks its source the same way: the URL from api.mediaUrl(url) wins, and api.fileUrl(key) is used
 * when that is null. The decode size comes from the requested dp, so images are not decoded larger
 * than they are drawn.
 */
package ru.mivolia.store.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import kotlin.math.max

@Composable
fun StoreIcon(
    api: ApiClient,
    key: String?,
    size: Dp = 64.dp,
    cornerRadius: Dp = 16.dp,
    modifier: Modifier = Modifier,
    url: String? = null,
) {
    val shape = RoundedCornerShape(cornerRadius)
    val context = LocalContext.current
    // The explicit url takes precedence, and fileUrl(key) is the fallback when mediaUrl returns
    // null.
    val imageUrl = api.mediaUrl(url) ?: api.fileUrl(key)
    val density = LocalDensity.current
    // Converts dp to pixels for decoding. For example, 64.dp at density 2.0 gives 128 px, and a
    // zero size becomes 1 px.
    val sizePx = with(density) { size.roundToPx() }.coerceAtLeast(1)
    val request = ImageRequest.Builder(context)
        .data(imageUrl)
        .size(sizePx)
        .crossfade(false)
        .build()
    // The size and clip are applied after the caller's modifier, so the background and the image
    // share the same rounded square.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun StoreIcon(
    api: ApiClient,
    app: StoreApp,
    size: Dp = 64.dp,
    cornerRadius: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    // Passes iconUrl as url, so it is used before iconKey whenever mediaUrl resolves it.
    StoreIcon(api, app.iconKey, size, cornerRadius, modifier, app.iconUrl)
}

/** Универсальное прямоугольное изображение (скриншоты, баннеры). */
@Composable
fun StoreRemoteImage(
    api: ApiClient,
    key: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    url: String? = null,
    width: Dp? = null,
    height: Dp? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val request = ImageRequest.Builder(context)
        .data(api.mediaUrl(url) ?: api.fileUrl(key))
        .crossfade(false)
        .apply {
            // Missing dimension stays unbounded (Int.MAX_VALUE)
            if (width != null || height != null) {
                // max(…, 1) keeps a zero dimension valid, so width 0.dp decodes at 1 px. With
                // neither dimension given, the request keeps Coil's default sizing.
                size(
                    max(width?.let { with(density) { it.roundToPx() } } ?: Int.MAX_VALUE, 1),
                    max(height?.let { with(density) { it.roundToPx() } } ?: Int.MAX_VALUE, 1),
                )
            }
        }
        .build()
    // No size or clip is applied here, so the caller's modifier alone sets the layout.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = contentScale,
    )
}
