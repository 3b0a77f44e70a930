package ru.mivolia.store.ui.store

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.mivolia.store.data.StoreApp

class CatalogRulesTest {
    @Test
    fun hitsTakeFeatureGraphicAppsAndFeaturedTheRankedOnes() {
        val graphic = StoreApp(id = "g", featureGraphicKey = "graphics/g.png", rankScore = 1.0)
        val ranked = StoreApp(id = "r", rankScore = 50.0, downloadCount = 900)
        val s = homeSections(listOf(graphic, ranked))!!
        assertEquals(listOf(graphic), s.hits)
        assertEquals(listOf(ranked, graphic), s.featured)
        // Without any feature graphic, hits fall back to the best apps.
        assertEquals(listOf(ranked), homeSections(listOf(ranked))!!.hits)
    }

    @Test
    fun bestScoreUsesRankElseRatingAndOwnDownloads() {
        assertEquals(12.0, bestScore(StoreApp(rankScore = 12.0, ratingAverage = 4.5, downloadCount = 200)), 0.0)
        assertEquals(245.0, bestScore(StoreApp(ratingAverage = 4.5, downloadCount = 200)), 0.0)
        assertEquals(45.0, bestScore(StoreApp(id = "ext:fdroid:x", ratingAverage = 4.5, downloadCount = 200)), 0.0)
    }
}
