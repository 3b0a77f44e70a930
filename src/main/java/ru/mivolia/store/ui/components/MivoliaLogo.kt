package ru.mivolia.store.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.mivolia.store.R

/**
 * Brand mark that picks the logo drawable matching the current theme: the
 * dark variant for a dark theme, the light variant otherwise.
 */
@Composable
fun MivoliaLogo(
    modifier: Modifier = Modifier,
    height: Dp = 36.dp,
    darkTheme: Boolean = isSystemInDarkTheme(),
) {
    // darkTheme defaults to the system setting, so pass it explicitly when the app theme differs.
    val resId = if (darkTheme) R.drawable.mivolia_logo_dark else R.drawable.mivolia_logo_light
    Image(
        painter = painterResource(resId),
        contentDescription = "Mivolia",
        modifier = modifier.height(height),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Brand mark rendered as a single row: the logo, a typographic delimiter and
 * the "Store" sub-product label. Text sizes scale with [height].
 */
@Composable
fun MivoliaStoreBrand(
    modifier: Modifier = Modifier,
    height: Dp = 28.dp,
    darkTheme: Boolean = isSystemInDarkTheme(),
) {
    val labelColor = if (darkTheme) Color(0xFFB0B4BA) else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passing darkTheme down keeps the logo and the label colour on the same theme when a
        // caller overrides it.
        MivoliaLogo(height = height, darkTheme = darkTheme)
        // Sizes turn the logo's dp height into sp, so the default 28.dp gives a 19.6sp delimiter
        // and 21.84sp label. Because sp follows the user's font scale and the logo does not,
        // larger font settings make the text outgrow the logo.
        Text(
            text = "|",
            color = labelColor.copy(alpha = 0.55f),
            fontSize = (height.value * 0.7f).sp,
            fontWeight = FontWeight.Light,
        )
        Text(
            text = "Store",
            color = labelColor,
            fontSize = (height.value * 0.78f).sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.2.sp,
        )
    }
}
