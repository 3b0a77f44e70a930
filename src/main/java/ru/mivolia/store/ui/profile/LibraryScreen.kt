package ru.mivolia.store.ui.profile

import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

// Placeholder until the screen lands.
@Composable
fun LibraryScreen(api: ApiClient, authenticated: Boolean, onBack: () -> Unit, onOpenApp: (String) -> Unit, onSignIn: () -> Unit, onOpenUpdates: () -> Unit) {}

@Composable
internal fun LibraryAppRow(api: ApiClient, item: LibraryItem, onClick: () -> Unit, onLaunch: () -> Unit, onOpen: () -> Unit) {}
