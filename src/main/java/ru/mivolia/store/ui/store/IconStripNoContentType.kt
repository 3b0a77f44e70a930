/*
 * Function object that maps every StoreApp to a null Void result.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

object IconStripNoContentType : (StoreApp) -> Void? {
    override fun invoke(
        it: StoreApp,
    ): Void? = null
}
