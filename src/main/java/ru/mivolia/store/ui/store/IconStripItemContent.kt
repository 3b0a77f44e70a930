package ru.mivolia.store.ui.store

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.jvm.internal.Lambda

import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller
import ru.mivolia.store.ui.components.StoreIcon

/**
 * Содержимое элемента ленты иконок: иконка, название и кнопка действия.
 */
class IconStripItemContent(private val items: List<Any?>, private val onOpen: (String) -> kotlin.Unit, private val api: ApiClient, private val installed: Set<String>, private val context: Context) : Lambda<kotlin.Unit>(4), kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
    /**
     * Each parameter has a 2-bit change slot in $changed; 0 means the caller did not know, so it
     * is probed here.
     */
    public override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        ComposerKt.sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma");
        var `$dirty` = `$changed`;
        // A changed scope sets 0x4 and an unchanged one sets 0x2; index uses 0x20 and 0x10.
        if (`$changed` and 0x0006 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 0x0004 else 0x0002)
        }
        if (`$changed` and 0x0030 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x0020 else 0x0010)
        }
        // Equals 0x92 only when both slots say unchanged and 0x80 is set; only then may the body
        // be skipped.
        if (`$composer`.shouldExecute(`$dirty` and 0x0093 != 0x0092, `$dirty` and 0b00000001)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Throws ClassCastException if the list holds anything but StoreApp.
            val app = items.get(index) as StoreApp;
            `$composer`.startReplaceGroup(-1034233104);
            ComposerKt.sourceInformation(`$composer`, "C*488@18666L18,485@18567L1204:CatalogScreen.kt#l4948c");
            val tileModifier = Modifier.width(112.dp);
            ComposerKt.sourceInformationMarkerStart(`$composer`, 1352112945, "CC(remember):CatalogScreen.kt#9igjgp");
            // Rebuild the tile click lambda only when onOpen or the app changes, so clickable
            // keeps the same instance across recompositions.
            val openTileChanged = `$composer`.changed(onOpen) or `$composer`.changed(app);
            var openTile: Any? = `$composer`.rememberedValue();
            // Composer.Empty marks the first composition, when nothing is remembered yet.
            if (openTileChanged || openTile === Composer.Empty) {
                openTile = { onOpen(app.id) };
                `$composer`.updateRememberedValue(openTile);
            }
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            val clickableModifier = tileModifier.clickable(onClick = openTile as () -> kotlin.Unit);
            ComposerKt.sourceInformationMarkerStart(`$composer`, -483455358, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo");
            val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.CenterHorizontally, `$composer`, 48);
            ComposerKt.sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh");
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(`$composer`, 0);
            val localMap = `$composer`.currentCompositionLocalMap;
            val materialized = ComposedModifierKt.materializeModifier(`$composer`, clickableModifier);
            val constructor = ComposeUiNode.Constructor;
            ComposerKt.sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp");
            // Layout nodes need an Applier; any other applier fails here.
            if (`$composer`.applier !is Applier<*>) {
                ComposablesKt.invalidApplier();
            }
            `$composer`.startReusableNode();
            // Create the Column node on first insert; on recomposition the existing node is
            // reused.
            if (`$composer`.inserting) {
                `$composer`.createNode(constructor);
            } else {
                `$composer`.useNode();
            }
            val updater = Updater<ComposeUiNode>(`$composer`);
            updater.set(policy, ComposeUiNode.SetMeasurePolicy);
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals);
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash;
            // Write the key hash to the node only when inserting or when it differs from the
            // remembered value.
            if (`$composer`.inserting || `$composer`.rememberedValue() != compositeKeyHash) {
                `$composer`.updateRememberedValue(compositeKeyHash);
                `$composer`.apply(compositeKeyHash, setCompositeKeyHash);
            }
            updater.set(materialized, ComposeUiNode.SetModifier);
            ComposerKt.sourceInformationMarkerStart(`$composer`, -384672921, "C89@4556L9:Column.kt#2w3rfo");
            ComposerKt.sourceInformationMarkerStart(`$composer`, 1326253742, "C491@18785L49,492@18851L29,495@18976L10,493@18897L424,503@19338L29,506@19498L18,507@19547L115,504@19384L373:CatalogScreen.kt#l4948c");
            StoreIcon(api, app, 80.dp, 18.dp, null, `$composer`, 3456, 16);
            Spacer(Modifier.height(8.dp), `$composer`, 6);
            val title = app.title;
            val bodyMedium = MaterialTheme.getTypography(`$composer`, MaterialTheme.`$stable`).bodyMedium;
            // lineHeight is 17sp and maxLines is 2, so heightIn(17dp, 34dp) fits one or two lines
            // (2 × 17 = 34). Longer titles are ellipsized.
            Text(title, Modifier.heightIn(17.dp, 34.dp), 0L, 0L, null, FontWeight.Medium, null, 0L, null, TextAlign.Center, 17.sp, TextOverflow.Ellipsis, false, 2, 0, null, bodyMedium, `$composer`, 196656, 3126, 53724);
            Spacer(Modifier.height(8.dp), `$composer`, 6);
            // Installed state is looked up by package name, not by app id.
            val isInstalled = installed.contains(app.packageName);
            ComposerKt.sourceInformationMarkerStart(`$composer`, -1758311077, "CC(remember):CatalogScreen.kt#9igjgp");
            // Separate remember slot from the tile lambda, with the same keys, so both stay
            // stable.
            val openChipChanged = `$composer`.changed(onOpen) or `$composer`.changed(app);
            var openChip: Any? = `$composer`.rememberedValue();
            if (openChipChanged || openChip === Composer.Empty) {
                openChip = { onOpen(app.id) };
                `$composer`.updateRememberedValue(openChip);
            }
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            ComposerKt.sourceInformationMarkerStart(`$composer`, -1758309412, "CC(remember):CatalogScreen.kt#9igjgp");
            // Also keyed on context, since the launch lambda captures it.
            val launchChanged = `$composer`.changedInstance(context) or `$composer`.changed(app) or `$composer`.changed(onOpen);
            var launchChip: Any? = `$composer`.rememberedValue();
            if (launchChanged || launchChip === Composer.Empty) {
                // Запускаем установленное приложение, иначе открываем его карточку
                launchChip = { if (!ApkInstaller.openApp(context, app.packageName)) onOpen(app.id) };
                `$composer`.updateRememberedValue(launchChip);
            }
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            CatalogActionChip(isInstalled, openChip as () -> kotlin.Unit, launchChip as () -> kotlin.Unit, null, null, 12.dp, 5.dp, 0L, 0L, 0L, 0L, `$composer`, 1769472, 0, 1944);
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            // Closes the Column node; the marker ends that follow unwind the starts in reverse
            // order.
            `$composer`.endNode();
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            ComposerKt.sourceInformationMarkerEnd(`$composer`);
            `$composer`.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Both parameters are unchanged, so the whole item group is reused as is.
            `$composer`.skipToGroupEnd();
        }
    }
}
