/*
 * Install progress states: idle, downloading with progress, ready, or failed with a message.
 */
package ru.mivolia.store.ui.store

internal sealed interface InstallUiState {
    data object Idle : InstallUiState

    data class Downloading(val progress: Float) : InstallUiState

    data object Ready : InstallUiState

    data class Failed(val message: String) : InstallUiState
}
