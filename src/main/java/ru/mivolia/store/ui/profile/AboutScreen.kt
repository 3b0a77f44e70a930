package ru.mivolia.store.ui.profile

import androidx.compose.runtime.Composable


// Placeholder until the screen lands.
@Composable
fun AboutScreen(initialSection: Int = 0, onBack: () -> Unit) {}
