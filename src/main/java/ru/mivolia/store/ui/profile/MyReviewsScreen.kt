package ru.mivolia.store.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreMyReview
import ru.mivolia.store.ui.components.SkeletonSection
import ru.mivolia.store.ui.components.StoreIcon
import ru.mivolia.store.ui.store.formatReviewDate

/**
 * The account's reviews, newest as the server lists them; a tap opens the reviewed app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyReviewsScreen(
    api: ApiClient,
    authenticated: Boolean,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
    onSignIn: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val reviews = remember { mutableStateOf<List<StoreMyReview>>(emptyList()) }
    val reloadTick = remember { mutableIntStateOf(0) }

    LaunchedEffect(authenticated, reloadTick.intValue) {
        if (!authenticated) return@LaunchedEffect
        loading.value = true
        error.value = null
        runCatching { api.storeAccount().reviews }
            .onSuccess { reviews.value = it }
            .onFailure { e -> error.value = e.message ?: "Не удалось загрузить отзывы" }
        loading.value = false
    }

    Scaffold(
        containerColor = colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                title = MyReviewsScreenSingletons.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = MyReviewsScreenSingletons.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colorScheme.background),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                !authenticated -> LibraryMessage("Войдите, чтобы видеть свои оценки и отзывы.") {
                    Button(onClick = onSignIn, content = MyReviewsScreenSingletons.signInButtonText)
                }
                loading.value -> SkeletonSection(modifier = Modifier.padding(16.dp))
                error.value != null -> LibraryMessage(error.value!!) {
                    OutlinedButton(
                        onClick = { reloadTick.intValue++ },
                        content = MyReviewsScreenSingletons.retryButtonText,
                    )
                }
                reviews.value.isEmpty() -> LibraryMessage("Вы ещё не оставляли отзывов. Оцените приложение на его странице.") {}
                else -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(reviews.value, key = { it.id }) { review ->
                        MyReviewCard(api, review, onClick = { onOpenApp(review.appId) })
                    }
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

@Composable
private fun MyReviewCard(api: ApiClient, review: StoreMyReview, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StoreIcon(api, review.appIconKey, size = 44.dp, cornerRadius = 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = review.appTitle.ifBlank { review.packageName },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "★".repeat(review.score.coerceIn(0, 5)) + "☆".repeat(5 - review.score.coerceIn(0, 5)),
                    color = colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                text = formatReviewDate(review.updatedAt ?: review.createdAt),
                style = MaterialTheme.typography.labelMedium,
                color = colorScheme.onSurfaceVariant,
            )
        }
        if (review.title.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(review.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        if (review.body.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(review.body, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = reviewStatusLabel(review.status),
            style = MaterialTheme.typography.labelMedium,
            color = colorScheme.onSurfaceVariant,
        )
    }
}

/** Unknown statuses are shown as the server sends them. */
private fun reviewStatusLabel(status: String): String = when (status) {
    "published" -> "Опубликован"
    "pending" -> "На модерации"
    "rejected" -> "Отклонён"
    "hidden" -> "Скрыт"
    else -> status
}
