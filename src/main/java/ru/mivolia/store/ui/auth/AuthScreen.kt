package ru.mivolia.store.ui.auth

import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

// Placeholder until the screen lands.
@Composable
fun AuthScreen(api: ApiClient, onClose: () -> Unit, onAuthenticated: () -> Unit) {}
