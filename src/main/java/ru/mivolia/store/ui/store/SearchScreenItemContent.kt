package ru.mivolia.store.ui.store

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

// Item content of the search results list: one row per app, with remembered open/launch handlers.
class SearchScreenItemContent(private val items:List<StoreApp>,private val api:ApiClient,private val installed:Set<String>,private val onOpenApp:(String)->Unit,private val context:Context):(LazyItemScope,Int,Composer,Int)->Unit{
override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
    var `$dirty` = `$changed`
    sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma")
    if (`$changed` and 0b0110 == 0) `$dirty` =
        `$dirty` or (if (`$composer`.changed(`$this$items`)) 0b0100 else 0b0010)
    if (`$changed` and 0b00110000 == 0) `$dirty` =
        `$dirty` or (if (`$composer`.changed(index)) 0b00100000 else 0b00010000)
    // The body runs unless both scope and index are known unchanged. Bit 1 forces it to run
    // anyway.
    if (`$composer`.shouldExecute(`$dirty` and 0b10010011 != 0b10010010, `$dirty` and 1)) {
        if (isTraceInProgress()) traceEventStart(
            -632812321,
            `$dirty`,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
        val item = items[index]
        `$composer`.startReplaceGroup(482471130)
        sourceInformation(`$composer`, "C*179@6885L21,180@6954L206,175@6681L505:SearchScreen.kt#l4948c")
        // This is computed on every run, not remembered, so the row follows changes to installed.
        val isInstalled = installed.contains(item.packageName)
        sourceInformationMarkerStart(`$composer`, 292664293, "CC(remember):SearchScreen.kt#9igjgp")
        // The open handler is rebuilt only when onOpenApp or the item changes.
        val invalid = `$composer`.changed(onOpenApp) or `$composer`.changed(item)
        // rememberedValue reads slots in call order, so the two remembered handlers must keep this
        // order.
        var onClick = `$composer`.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            val value = {
                onOpenApp(item.id)
            }
            `$composer`.updateRememberedValue(value)
            onClick = value
        }
        sourceInformationMarkerEnd(`$composer`)
        sourceInformationMarkerStart(`$composer`, 292666686, "CC(remember):SearchScreen.kt#9igjgp")
        // The launch handler also depends on context, so it gets its own remembered slot.
        val invalidLaunch =
            `$composer`.changedInstance(context) or `$composer`.changed(item) or `$composer`.changed(onOpenApp)
        var onLaunch = `$composer`.rememberedValue()
        if (invalidLaunch || onLaunch === Composer.Empty) {
            val value = {
            if (!ApkInstaller.openApp(context, item.packageName)) {
                onOpenApp(item.id)
            }
        }
            `$composer`.updateRememberedValue(value)
            onLaunch = value
        }
        sourceInformationMarkerEnd(`$composer`)
        SearchAppRow(
            api,
            item,
            isInstalled,
            onClick as () -> Unit,
            onLaunch as () -> Unit,
            `$composer`,
            0
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    } else `$composer`.skipToGroupEnd()
}
}
