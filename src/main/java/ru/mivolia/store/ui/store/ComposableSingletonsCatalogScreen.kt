/*
 * Supplies the catalog screen's fixed list items and a retry label. All but retryButtonText take
 * LazyItemScope, so they fit item slots of a lazy list. The RowScope retry label fills a button's
 * content.
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.mivolia.store.ui.components.SkeletonCatalogHome

/**
 * Composable lambdas for [CatalogScreen] that capture no state
 * and are therefore kept as static instances.
 */
internal object ComposableSingletonsCatalogScreen {

    /**
     * The skeleton carries its own spacing of 8 dp above and 24 dp below, so the caller adds none.
     */
    val skeletonItem: @Composable LazyItemScope.() -> Unit = {
        SkeletonCatalogHome(Modifier.padding(top = 8.dp, bottom = 24.dp))
    }

    val emptyBlockItem: @Composable LazyItemScope.() -> Unit = {
        EmptyBlock("В этой категории пока пусто")
    }

    /**
     * All four section headers use the same padding of 16 dp horizontal and 10 dp vertical. Change
     * them together so the headings stay aligned.
     */
    val bestSectionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Всё лучшее сразу", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
    }

    val collectionSectionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Подборка", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
    }

    val hitsSectionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Хиты", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
    }

    val recentlyUpdatedSectionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Недавно обновлённые", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
    }

    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
