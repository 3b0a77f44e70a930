/*
 * Submits a user's rating for a store app and updates the Compose state that shows it.
 * submitAppRating may first report an install event, then sends the rating through sendRating. If
 * the server answers not_in_library for an installed app, it reports the install again and retries
 * once. On success it logs a rating event, refreshes the reviews and copies the new rating totals
 * into the app detail. On failure it shows a message picked by error code, and rateSubmitting is
 * cleared after either outcome.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.ApiException
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreAppDetailResponse
import ru.mivolia.store.data.StoreRelease
import ru.mivolia.store.data.StoreReviewsResponse
import ru.mivolia.store.data.StoreStats
import ru.mivolia.store.data.StoreSubmitReviewResponse

internal suspend fun submitAppRating(
    rateSubmitting: MutableState<Boolean>,
    isInstalled: Boolean,
    api: ApiClient,
    app: StoreApp?,
    appId: String,
    packageName: String,
    versionCode: Int?,
    release: StoreRelease?,
    reviews: MutableState<StoreReviewsResponse?>,
    rateScore: MutableIntState,
    rateBody: MutableState<String>,
    context: Context,
    detail: MutableState<StoreAppDetailResponse?>,
    showRateDialog: MutableState<Boolean>,
    onLogin: () -> Unit,
) {
    rateSubmitting.value = true
    var result = runCatching {
        if (isInstalled) {
            val viewer = reviews.value?.viewer
            // The install is reported up front only when the viewer state is unknown or says the
            // app is not in the library, so the first submit normally needs no retry.
            if (viewer == null || !viewer.inLibrary) {
                api.trackEvent(
                    type = "install",
                    appId = app?.id.orEmpty().ifBlank { appId },
                    packageName = packageName,
                    versionCode = versionCode,
                    versionName = release?.versionName ?: app?.resolvedVersionName,
                )
            }
        }
        sendRating(api, appId, versionCode, rateScore, rateBody)
    }

    val firstError = result.exceptionOrNull()
    if (firstError != null) {
        // Only an ApiException carries a code, so any other failure skips the retry and goes
        // straight to onFailure.
        val code = (firstError as? ApiException)?.code
        // The install is not known to the server yet: report it and send the rating once more.
        if (code == "not_in_library" && isInstalled) {
            result = runCatching {
                api.trackEvent(
                    type = "install",
                    appId = app?.id.orEmpty().ifBlank { appId },
                    packageName = packageName,
                    versionCode = versionCode,
                    versionName = release?.versionName ?: app?.resolvedVersionName,
                )
                sendRating(api, appId, versionCode, rateScore, rateBody)
            }
        }
    }

    result.onSuccess { response ->
        api.trackEvent(
            type = "rating",
            appId = appId,
            packageName = packageName,
            versionCode = versionCode,
            score = rateScore.intValue,
        )
        // If reloading the reviews fails, put the new review in front of the current list.
        reviews.value = runCatching { api.listReviews(appId, sort = "new", limit = 20) }.getOrElse {
            val current = reviews.value
            StoreReviewsResponse(
                reviews = listOf(response.review) + (current?.reviews.orEmpty().filter { r -> r.id != response.review.id }),
                total = (current?.total ?: 0L) + 1,
                distribution = current?.distribution.orEmpty(),
                stats = response.stats,
                viewer = current?.viewer?.copy(reviewed = true, inLibrary = true),
            )
        }
        // Totals from the submit response win, and those from the reviews fall back; a missing
        // count becomes 0.
        val avg = response.stats?.ratingAverage ?: reviews.value?.stats?.ratingAverage
        val count = response.stats?.ratingCount ?: reviews.value?.stats?.ratingCount ?: 0L
        // The safe call leaves a null detail as null, and the copy arguments, including the !!
        // reads, are evaluated only when detail.value is non-null.
        detail.value = detail.value?.copy(
            app = detail.value!!.app.copy(ratingAverage = avg, ratingCount = count),
            stats = (detail.value!!.stats ?: StoreStats()).copy(ratingAverage = avg, ratingCount = count),
        )
        showRateDialog.value = false
        rateScore.intValue = 0
        rateBody.value = ""
        Toast.makeText(context, "Спасибо за оценку", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        val ex = e as? ApiException
        // An unreadable failure falls back to the exception message, then to a fixed text.
        val msg = when (ex?.code) {
            "not_in_library" -> if (isInstalled) "Не удалось подтвердить установку. Попробуйте ещё раз" else "Сначала скачайте приложение"
            "unauthorized" -> "Войдите через Acme ID"
            else -> e.message ?: "Не удалось отправить"
        }
        // Any 401 status triggers the login callback, whatever its code.
        if (ex?.status == 401) onLogin()
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
    rateSubmitting.value = false
}

private suspend fun sendRating(
    api: ApiClient,
    appId: String,
    versionCode: Int?,
    rateScore: MutableIntState,
    rateBody: MutableState<String>,
): StoreSubmitReviewResponse {
    return api.submitReview(
        appId = appId,
        score = rateScore.intValue,
        body = rateBody.value.trim().ifBlank { "Оценка без текста" },
        versionCode = versionCode,
    )
}
