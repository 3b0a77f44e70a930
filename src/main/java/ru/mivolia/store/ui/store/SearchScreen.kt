package ru.mivolia.store.ui.store

import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp

// Placeholder until the screen lands.
@Composable
fun SearchScreen(api: ApiClient, onBack: () -> Unit, onOpenApp: (String) -> Unit) {}

@Composable
internal fun SearchAppRow(api: ApiClient, app: StoreApp, installed: Boolean, onClick: () -> Unit, onLaunch: () -> Unit) {}
