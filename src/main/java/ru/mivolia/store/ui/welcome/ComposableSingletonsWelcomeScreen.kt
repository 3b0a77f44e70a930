package ru.mivolia.store.ui.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label of the welcome screen's skip text button.
internal val skipButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Пропустить",
    color = WelcomeUi.Muted,
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium) }

// Label of the welcome screen's main button.
internal val openStorefrontButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Открыть витрину",
    fontSize = 16.sp,
    fontWeight = FontWeight.SemiBold) }
