/*
 * Unit checks of homeSections that need no Android: which apps become hits, featured and best,
 * with the expected order traced through the inline scores.
 */
package ru.mivolia.store.ui.store

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.mivolia.store.data.StoreApp

class CatalogRulesTest {
    @Test
    fun hitsTakeFeatureGraphicAppsAndFeaturedTheRankedOnes() {
        val graphic = StoreApp(id = "g", featureGraphicKey = "graphics/g.png", rankScore = 1.0)
        val ranked = StoreApp(id = "r", rankScore = 50.0, downloadCount = 900)
        // homeSections returns a nullable result; with these two apps it is not null.
        val s = homeSections(listOf(graphic, ranked))!!
        assertEquals(listOf(graphic), s.hits)
        // featured is ordered by rankScore, so 50 comes before 1.
        assertEquals(listOf(ranked, graphic), s.featured)
        // Without any feature graphic, hits fall back to the best apps.
        assertEquals(listOf(ranked), homeSections(listOf(ranked))!!.hits)
    }

    @Test
    fun bestOrdersByRankElseRatingAndOwnDownloads() {
        val ranked = StoreApp(id = "r", rankScore = 300.0)
        val rated = StoreApp(id = "n", ratingAverage = 4.5, downloadCount = 200) // 45 + 200
        val downloaded = StoreApp(id = "d", downloadCount = 230)
        val external = StoreApp(id = "ext:fdroid:x", ratingAverage = 4.6, downloadCount = 9000) // 46 only
        // None but ranked has a rank, so they go by score: rated 45 + 200 = 245, downloaded 230,
        // external 46. Ranked at 300 comes first and the rest follow by score.
        assertEquals(
            listOf(ranked, rated, downloaded, external),
            homeSections(listOf(external, downloaded, rated, ranked))!!.best,
        )
    }
}
