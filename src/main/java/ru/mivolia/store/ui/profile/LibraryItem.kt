/*
 * Immutable value for one app entry: identifiers, display text, optional icon sources, and install
 * and update flags.
 */
package ru.mivolia.store.ui.profile

data class LibraryItem(
    val appId: String,
    val packageName: String,
    val title: String,
    val iconKey: String?,
    val iconUrl: String?,
    val installed: Boolean,
    val updateAvailable: Boolean,
    val versionLabel: String,
    val subtitle: String
)
