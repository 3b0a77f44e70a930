package ru.mivolia.store.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

/**
 * Static content for the library screen. Tracked = false because each body is fixed at creation
 * and never replaced, so nothing needs invalidating when it changes.
 */
object `ComposableSingletons$LibraryScreenKt` {
    internal val `lambda$1146621908`: @Composable (() -> Unit) = composableLambdaInstance(
        key = 1146621908,
        tracked = false,
    ) @Composable { ->
        Text(
            text = "Мои приложения",
            fontWeight = FontWeight.SemiBold,
        )
    } as @Composable (() -> Unit)
    /**
     * This is the same back icon as on the other screens, and its "Назад" description is what
     * screen readers announce.
     */
    internal val `lambda$584870357`: @Composable (() -> Unit) = composableLambdaInstance(
        key = 584870357,
        tracked = false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
        )
    } as @Composable (() -> Unit)
    /**
     * The RowScope receiver lets these lambdas fill row-scoped slots such as button content. The
     * bodies themselves do not use the scope.
     */
    internal val `lambda$_840778`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -840778,
        tracked = false,
    ) @Composable { ->
        Text(
            text = "Обновить",
            fontWeight = FontWeight.SemiBold,
        )
    } as @Composable (RowScope.() -> Unit)
    internal val `lambda$866942703`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 866942703,
        tracked = false,
    ) @Composable { ->
        Text(
            text = "Открыть",
            fontWeight = FontWeight.SemiBold,
        )
    } as @Composable (RowScope.() -> Unit)
    internal val `lambda$_1394423368`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -1394423368,
        tracked = false,
    ) @Composable { ->
        Text(
            text = "В витрину",
            fontWeight = FontWeight.SemiBold,
        )
    } as @Composable (RowScope.() -> Unit)
    internal val `lambda$_474527575`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -474527575,
        tracked = false,
    ) @Composable { ->
        Text(
            text = "Войти через Mivolia ID",
            fontWeight = FontWeight.SemiBold,
        )
    } as @Composable (RowScope.() -> Unit)
    /**
     * Unlike the other labels, "Повторить" keeps the default font weight.
     */
    internal val `lambda$_1966062819`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -1966062819,
        tracked = false,
    ) @Composable { ->
        Text(text = "Повторить")
    } as @Composable (RowScope.() -> Unit)
}
