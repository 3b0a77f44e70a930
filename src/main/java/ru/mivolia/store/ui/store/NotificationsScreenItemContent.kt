package ru.mivolia.store.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreNotification

// Item content of the notifications list: one card per notification, with a remembered click handler.
class NotificationsScreenItemContent(private val items:List<StoreNotification>,private val coroutineScope:CoroutineScope,private val api:ApiClient,private val onUnreadChanged:(Long)->Unit,private val onOpenApp:(String)->Unit,private val unreadState:MutableState<Long>,private val itemsState:MutableState<List<StoreNotification>>):(LazyItemScope,Int,Composer,Int)->Unit{
override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
    var `$dirty` = `$changed`
    sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma")
    // Two bits per input. When the caller passed no state for the scope or index, the composer is
    // asked whether it changed.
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
        // The index comes from the lazy list and must be within items, the list captured when this
        // object was built.
        val item = items[index]
        `$composer`.startReplaceGroup(-1390863500)
        sourceInformation(`$composer`, "C*173@7155L18,171@7050L153:NotificationsScreen.kt#l4948c")
        sourceInformationMarkerStart(`$composer`, -460505336, "CC(remember):NotificationsScreen.kt#9igjgp")
        // The click handler is rebuilt when the scope, client, either callback or the item
        // changes. unreadState and itemsState are captured but not compared.
        val invalid =
            `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(api) or `$composer`.changed(
            onUnreadChanged
        ) or `$composer`.changed(onOpenApp) or `$composer`.changedInstance(item)
        var it = `$composer`.rememberedValue()
        // Composer.Empty means nothing is remembered yet, as on this row's first composition.
        if (invalid || it === Composer.Empty) {
            val value = {
            openItem(
                coroutineScope,
                onOpenApp,
                api,
                onUnreadChanged,
                unreadState,
                itemsState,
                item
            )
        }
            `$composer`.updateRememberedValue(value)
            it = value
        }
        sourceInformationMarkerEnd(`$composer`)
        NotificationCard(
            item,
            it as () -> Unit,
            `$composer`,
            0
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    } else `$composer`.skipToGroupEnd()
}
}
