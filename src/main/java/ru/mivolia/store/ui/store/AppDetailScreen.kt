package ru.mivolia.store.ui.store

import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

// Placeholder until the screen lands.
@Composable
fun AppDetailScreen(api: ApiClient, appId: String, onBack: () -> Unit, onOpenApp: (String) -> Unit, onOpenAuth: () -> Unit) {}
