/*
 * Builds catalog card helpers: a chip that switches between download and open actions, a tracker
 * of which listed packages are installed, and an accent color derived from an id.
 * rememberInstalledPackages starts with an empty set and fills it from an effect. Callers
 * therefore first see nothing installed, then recompose once the lookup returns.
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.installedPackageSet

/**
 * The single installed flag picks the click handler, colors and label together, so the action
 * always matches the text shown.
 */
@Composable
fun CatalogActionChip(
    installed: Boolean,
    onDownload: () -> Unit,
    onOpen: () -> Unit,
    downloadLabel: String = "Скачать",
    openLabel: String = "Открыть",
    horizontalPadding: Dp = 14.dp,
    verticalPadding: Dp = 8.dp,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    openContainerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    openContentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
) {
    Surface(
        onClick = if (installed) onOpen else onDownload,
        shape = RoundedCornerShape(10.dp),
        color = if (installed) openContainerColor else containerColor,
        contentColor = if (installed) openContentColor else contentColor,
    ) {
        Text(
            if (installed) openLabel else downloadLabel,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
fun rememberInstalledPackages(apps: List<StoreApp>): Set<String> {
    val context = LocalContext.current
    // Blank names are dropped and duplicates removed. The list is rebuilt only when apps changes
    // by equality.
    val packages = remember(apps) {
        apps.map { it.packageName }.filter { it.isNotBlank() }.distinct()
    }
    // Not keyed on apps, so the previous set stays visible while a new lookup runs.
    val state = remember {
        mutableStateOf<Set<String>>(emptySet())
    }
    // Restarts and cancels the running lookup whenever the filtered package list changes.
    LaunchedEffect(packages) {
        // An empty list skips the lookup and clears any earlier result.
        state.value = if (packages.isEmpty()) {
            emptySet()
        } else {
            installedPackageSet(context, packages)
        }
    }
    return state.value
}

// Цвет акцента карточки: оттенок выбирается по хэшу id.
fun catalogAccentFor(id: String): Color {
    // For example, a hash of -13 gives 13 % 8 = 5, so the hue is 250.
    val idx = abs(id.hashCode()) % 8
    val hue = floatArrayOf(210f, 168f, 28f, 320f, 190f, 250f, 145f, 8f)[idx]
    // Saturation and lightness are fixed, so cards differ only in hue.
    return Color.hsl(hue = hue, saturation = 0.48f, lightness = 0.48f)
}
