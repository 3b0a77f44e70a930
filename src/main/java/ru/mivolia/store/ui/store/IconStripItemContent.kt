/*
 * Renders one tile of a lazy list of apps: the index picks a StoreApp from items, and the tile
 * shows its icon, a title of up to two lines and an action chip. Click handlers are callable
 * objects kept with remember, so the same instances are reused across recompositions as long as
 * their keys stay the same. The chip is told whether the app's package is in the installed set.
 */
package ru.mivolia.store.ui.store

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.ui.components.StoreIcon

/**
 * Содержимое элемента ленты иконок: иконка, название и кнопка действия.
 */
class IconStripItemContent(private val items: List<StoreApp>, private val onOpen: (String) -> Unit, private val api: ApiClient, private val installed: Set<String>, private val context: Context) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws, so the list's item count has to equal
        // items.size.
        val app = items[index]
        // The whole-tile click handler, reused as long as onOpen and app stay the same.
        val openTile = remember(onOpen, app) { IconStripOpenAction(onOpen, app) }
        Column(Modifier.width(112.dp).clickable(onClick = openTile), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            StoreIcon(api, app, 80.dp, 18.dp)
            Spacer(Modifier.height(8.dp))
            // The title's height is between 17 and 34 dp, which is one or two lines at a 17 sp
            // line height. A one-line title still takes one line, and two lines set the limit.
            Text(app.title, Modifier.heightIn(17.dp, 34.dp), fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // The check uses packageName, not id. An empty installed set marks every tile as not
            // installed.
            val isInstalled = installed.contains(app.packageName)
            val openChip = remember(onOpen, app) { IconStripOpenActionAlt(onOpen, app) }
            // Also keyed on context, since the launch lambda captures it.
            // Запускаем установленное приложение, иначе открываем его карточку
            val launchChip = remember(context, app, onOpen) { IconStripLaunchAction(context, app, onOpen) }
            // Both handlers go to the chip together with the installed flag.
            CatalogActionChip(isInstalled, openChip, launchChip, horizontalPadding = 12.dp, verticalPadding = 5.dp)
        }
    }
}
