/*
 * Runs a suspend logout while the loggingOut flag is raised, so the screen can show that logout is
 * in progress.
 */
package ru.mivolia.store.ui.profile

import androidx.compose.runtime.MutableState

internal class ProfileLogoutAction(
    private val logout: suspend () -> Unit,
    private val loggingOut: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        loggingOut.value = true
        logout()
        loggingOut.value = false
    }
}
