/*
 * Renders the card for one app of a lazy list as a rounded row, 240 by 68 dp. invoke picks the app
 * by index and builds its click actions inside remember, keyed on their inputs, so recompositions
 * reuse the same instances. The row shows the icon, the title, a secondary line and a trailing
 * action chip. The secondary line shows the formatted rating when hasRating accepts the app's
 * average and count, and the category title otherwise. The installed set of package names sets the
 * chip's installed state.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreCategory
import ru.mivolia.store.data.formatRating
import ru.mivolia.store.data.hasRating
import ru.mivolia.store.ui.components.StoreIcon

/**
 * Holds the shared inputs for every card, so the list calls invoke once per index. installed is
 * matched against each app's packageName.
 */
class CompactChipCarouselItem(
    private val items: List<StoreApp>,
    private val scheme: ColorScheme,
    private val onOpen: (String) -> Unit,
    private val api: ApiClient,
    private val installed: Set<String>,
    private val context: Context,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this list access throws IndexOutOfBoundsException.
        val app = items[index]
        // Whole-card click action. Keying remember on onOpen and app keeps one instance until
        // either of them changes.
        val openCard = remember(onOpen, app) { CompactChipOpenAppAction(onOpen, app) }
        Row(
            modifier = Modifier
                .width(240.dp)
                .height(68.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(scheme.surfaceVariant)
                .clickable(onClick = openCard)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48 dp icon plus the 10 dp spacer fix the space in front of the text column.
            StoreIcon(api, app, 48.dp, 12.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the column only the width left after the icon and the chip, so a
            // long title ellipsizes on one line rather than pushing the chip out.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = app.title, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                if (hasRating(app.ratingAverage, app.ratingCount)) {
                    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                        Icon(imageVector = Icons.Rounded.Star, contentDescription = null, modifier = Modifier.size(12.dp), tint = scheme.onSurfaceVariant)
                        Spacer(Modifier.width(2.dp))
                        Text(text = formatRating(app.ratingAverage, app.ratingCount), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    }
                } else {
                    // Used when there is no rating to show, so the second line is never empty.
                    Text(text = StoreCategory.fromId(app.category).title, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
            // Matched by package name, not by store id.
            val isInstalled = installed.contains(app.packageName)
            val onCardClick = remember(onOpen, app) { CompactChipOpenAppAlternateAction(onOpen, app) }
            // Keyed on context too, because this action holds it along with app and onOpen.
            val onActionClick = remember(context, app, onOpen) { CompactChipOpenOrInstallAction(context, app, onOpen) }
            CatalogActionChip(
                isInstalled,
                onCardClick,
                onActionClick,
                "↓",
                "↗",
                10.dp,
                6.dp,
            )
        }
    }
}
