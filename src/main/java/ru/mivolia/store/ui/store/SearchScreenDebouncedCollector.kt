/*
 * Collects query strings from a flow and writes each one into the debounced query state.
 */
package ru.mivolia.store.ui.store

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SearchScreenDebouncedCollector(private val debouncedQuery: MutableState<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        debouncedQuery.value = value
    }
}
