package ru.mivolia.store.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.mivolia.store.ui.components.MivoliaLogo

/**
 * About the app, one card per section of [ABOUT_SECTIONS], opened scrolled to [initialSection].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(initialSection: Int = 0, onBack: () -> Unit) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // Name and version as the package manager reports them for this build.
    val appName = remember { context.applicationInfo.loadLabel(context.packageManager).toString() }
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    val bodies = listOf(
        "$appName $version\n\nВитрина приложений для Android: каталог с подборками и категориями, поиск, " +
            "установка и обновление приложений, библиотека установленного, оценки и отзывы, уведомления витрины.",
        "Вход выполняется через Mivolia ID; cookie сессии хранится на устройстве в зашифрованном виде и " +
            "удаляется при выходе. Для проверки обновлений витрина сравнивает версии установленных " +
            "приложений из каталога. Для уведомлений устройство регистрируется со случайным идентификатором.",
        "Jetpack Compose и Material 3, OkHttp, Coil, kotlinx.serialization, kotlinx.coroutines, " +
            "AndroidX Security, Firebase Cloud Messaging.",
    )
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialSection.coerceIn(0, ABOUT_SECTIONS.lastIndex))

    Scaffold(
        containerColor = colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                title = AboutScreenSingletons.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = AboutScreenSingletons.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colorScheme.background),
            )
        },
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            itemsIndexed(ABOUT_SECTIONS) { index, title ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(colorScheme.surfaceVariant)
                        .padding(16.dp),
                ) {
                    if (index == 0) {
                        MivoliaLogo(height = 32.dp)
                        Spacer(Modifier.height(12.dp))
                    }
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(bodies[index], style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
