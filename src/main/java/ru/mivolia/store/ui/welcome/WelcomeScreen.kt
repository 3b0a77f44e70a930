package ru.mivolia.store.ui.welcome

import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

// Placeholder until the screen lands.
@Composable
fun WelcomeScreen(api: ApiClient, onContinue: () -> Unit) {}
