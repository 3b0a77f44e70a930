/*
 * Picks the figures shown for a store app, preferring positive StoreStats values over the app's
 * own fields, and formats sizes, counts, ratings and content ratings into Russian labels.
 */
package ru.mivolia.store.data

/**
 * Positive resolved stats win; otherwise non-external apps use their own count and external ones
 * fall back to 0.
 */
fun mivoliaDownloadCount(app: StoreApp, stats: StoreStats? = null): Long {
    (stats?.downloadsResolved ?: 0L).takeIf { it > 0 }?.let { return it }
    if (!app.isExternal) return app.downloadCount
    return 0L
}

fun mivoliaRatingAverage(app: StoreApp, stats: StoreStats? = null): Double? {
    // The stats average is used only when stats hold at least one rating, so an average with a
    // zero count is ignored.
    stats?.ratingAverage?.takeIf { stats.ratingCount > 0 }?.let { return it }
    if (!app.isExternal) return app.ratingAverage
    return null
}

fun mivoliaRatingCount(app: StoreApp, stats: StoreStats? = null): Long {
    (stats?.ratingCount ?: 0L).takeIf { it > 0 }?.let { return it }
    if (!app.isExternal) return app.ratingCount
    return 0L
}

/**
 * Matching ignores case; unknown values are shown unchanged and null becomes a dash.
 */
fun contentRatingLabel(rating: String?): String = when (rating?.lowercase()) {
    "everyone" -> "0+"
    "teen" -> "12+"
    "mature" -> "16+"
    "adults" -> "18+"
    else -> rating ?: "—"
}

fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "—"
    val kb = 1024.0
    val mb = kb * kb
    val gb = mb * kb
    return when {
        bytes >= gb -> "%.1f ГБ".format(java.util.Locale.US, bytes / gb)
        bytes >= mb -> "%.1f МБ".format(java.util.Locale.US, bytes / mb)
        // Example: 1536 bytes gives 1.5, which %.0f rounds to "2 КБ".
        bytes >= kb -> "%.0f КБ".format(java.util.Locale.US, bytes / kb)
        else -> "$bytes Б"
    }
}

fun formatCount(value: Long): String {
    if (value <= 0) return "0"
    return when {
        // Example: 25_000_000 gives "25 млн +", while 1_500_000 gives "1,5 млн +" with a comma
        // decimal.
        value >= 1_000_000 -> {
            val m = value / 1_000_000.0
            if (m >= 10) "${m.toInt()} млн +" else {
                "%.1f млн +".format(java.util.Locale.US, m).replace('.', ',')
            }
        }
        value >= 1_000 -> {
            val k = value / 1_000.0
            // Example: 1_500 gives "1,5 тыс" and 15_000 gives "15 тыс"; toInt truncates.
            when {
                k >= 100 -> "${k.toInt()} тыс +"
                k >= 10 -> "${k.toInt()} тыс"
                else -> {
                    "%.1f тыс".format(java.util.Locale.US, k).replace('.', ',')
                }
            }
        }
        else -> value.toString()
    }
}

fun formatRating(average: Double?, count: Long): String =
    if (average != null && count > 0) {
        "%.1f".format(java.util.Locale.US, average).replace('.', ',')
    } else {
        "—"
    }

fun formatRatingCount(count: Long): String =
    if (count <= 0) "рейтинг ещё не составлен" else "${formatCount(count)} оценок"

fun hasRating(average: Double?, count: Long): Boolean =
    average != null && count > 0
