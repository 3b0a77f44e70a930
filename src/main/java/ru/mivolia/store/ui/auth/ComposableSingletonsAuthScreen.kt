package ru.mivolia.store.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Иконка кнопки "Назад"
internal val BackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Назад",
        tint = Color.White // Используем стандартный белый
    )
}

// Текст внутри главной кнопки входа
internal val SignInButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Войти через Mivolia ID",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}
