package ru.mivolia.store.ui.profile

import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

// Placeholder until the screen lands.
@Composable
fun MyReviewsScreen(api: ApiClient, authenticated: Boolean, onBack: () -> Unit, onOpenApp: (String) -> Unit, onSignIn: () -> Unit) {}
