/*
 * Draws one fixed-size tile for a horizontal lazy list, tinted with the accent colour of the app
 * at the given index. It is a composable function object that holds only its constructor values:
 * the app list, an id callback, the API client handed to StoreIcon, the installed package names
 * and a context for launching apps.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreCategory
import ru.mivolia.store.download.ApkInstaller
import ru.mivolia.store.ui.components.StoreIcon

internal class AccentTileItemContent(
    private val items: List<StoreApp>,
    private val onOpen: (String) -> Unit,
    private val api: ApiClient,
    private val installed: Set<String>,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // Any index outside items makes this lookup throw.
            val app = items[index]
            // The accent sets the background and, through its luminance, the text colour: a
            // luminance of 0.6 exceeds 0.55 and gives near-black text, while 0.4 gives white.
            val bg = catalogAccentFor(app.id)
            // Dark text on light accents, white text on dark ones
            val fg = if (bg.luminance() > 0.55f) Color(0xFF111318) else Color.White

            // Clipping comes before background and clickable, so both the fill and the ripple are
            // rounded. Padding comes last, so the whole 168 by 214 dp area stays clickable and
            // only the content is inset.
            Column(
                modifier = Modifier
                    .width(168.dp)
                    .height(214.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(bg.copy(alpha = 0.72f))
                    .clickable { onOpen(app.id) }
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                StoreIcon(api, app, size = 56.dp, cornerRadius = 14.dp)
                Spacer(Modifier.height(10.dp))
                // Equal min and max fix the title at 44 dp, so one-line and two-line titles take
                // the same room and the rows below line up across tiles.
                Text(
                    text = app.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = fg,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.heightIn(min = 44.dp, max = 44.dp)
                )
                Spacer(Modifier.height(4.dp))
                // A blank short description is replaced by the category title, and the slot is
                // fixed at 32 dp.
                Text(
                    text = app.shortDesc.ifBlank { StoreCategory.fromId(app.category).title },
                    style = MaterialTheme.typography.bodySmall,
                    color = fg.copy(alpha = 0.85f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.heightIn(min = 32.dp, max = 32.dp)
                )
                // Takes the leftover height, pinning the chip to the tile's bottom.
                Spacer(Modifier.weight(1f))
                // For an installed package, the chip tries to launch the app and passes the id to
                // onOpen only if launching fails; download also just passes the id.
                CatalogActionChip(
                    installed = app.packageName in installed,
                    onDownload = { onOpen(app.id) },
                    onOpen = {
                        if (!ApkInstaller.openApp(context, app.packageName)) onOpen(app.id)
                    },
                    horizontalPadding = 12.dp,
                    verticalPadding = 7.dp,
                    containerColor = fg.copy(alpha = 0.18f),
                    contentColor = fg,
                    openContainerColor = fg.copy(alpha = 0.22f),
                    openContentColor = fg
                )
            }
    }
}
