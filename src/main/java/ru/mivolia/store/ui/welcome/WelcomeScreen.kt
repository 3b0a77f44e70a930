/*
 * Shows the first-run welcome screen: a 4-by-5 grid of catalog icons that fall into place one
 * after another, the catalog total, and two buttons that both call onContinue. WelcomeScreen holds
 * all state: the apps (the API's cached first page, or a fresh listApps call), the GridCell list
 * built from them, a revealed count and the total. The first effect builds the cells and passes
 * them, with the revealed counter, to revealGridCells. WelcomeIconGrid draws only the first
 * revealed cells into their slots, and FallingIcon animates each one. A second, independent effect
 * fills the total, and the total's line stays empty while it is zero.
 */
package ru.mivolia.store.ui.welcome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.ui.components.MivoliaStoreBrand
import ru.mivolia.store.ui.components.StoreIcon

/**
 * The grid is 4 columns by 5 rows, so at most 20 icons show; cell index i sits in column i % 4 and
 * row i / 4.
 */
private const val GRID_COLUMNS = 4
private const val GRID_ROWS = 5
/**
 * The gap between slots, both across and down; the cell size is computed after these gaps are
 * subtracted.
 */
private val GRID_SPACING = 14.dp

/**
 * First-run welcome: the brand, icons of the catalog's first page dropping into a grid one after
 * another, and the catalog total. Both buttons call [onContinue]; the caller marks the welcome
 * seen.
 */
@Composable
fun WelcomeScreen(api: ApiClient, onContinue: () -> Unit) {
    // The cached first page (if the storefront loaded it recently) fills the grid at once.
    val apps = remember { mutableStateOf(api.peekHomeCatalog(GRID_COLUMNS * GRID_ROWS).orEmpty()) }
    // Stays empty until the first effect builds it, so the grid starts with 20 empty slots.
    val cells = remember { mutableStateOf<List<GridCell>>(emptyList()) }
    // The cached total shows at once; 0 keeps the counter hidden until loadCatalogTotal answers.
    val catalogTotal = remember { mutableLongStateOf(api.peekCatalogTotal() ?: 0L) }
    // The grid shows cells.take(revealed), so each increment adds the next cell in row-major
    // order; 0 shows none.
    val revealed = remember { mutableIntStateOf(0) }

    // Keyed on Unit, so it runs once while the screen stays composed and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A cached page is used as it is, even if it has fewer than 20 apps; only an empty cache
        // triggers a network load.
        if (apps.value.isEmpty()) {
            // The storefront's first page (120), so the cache it leaves serves the storefront
            // too. A failed load leaves the grid with its empty slots only.
            runCatching { api.listApps(limit = 120) }.onSuccess { apps.value = it }
        }
        // Row-major order, 80 ms apart; lower rows fall a little longer.
        cells.value = apps.value.take(GRID_COLUMNS * GRID_ROWS).mapIndexed { index, app ->
            GridCell(
                col = index % GRID_COLUMNS,
                row = index / GRID_COLUMNS,
                app = app,
                delayMs = index * 80L,
                fallMs = 420 + (index / GRID_COLUMNS) * 60,
            )
        }
        // Example of the values built above: index 9 gives col 1, row 2, delayMs 720 and fallMs
        // 540. The cells and the counter state go to revealGridCells, and the grid below reads
        // that counter.
        revealGridCells(cells.value, revealed)
    }
    // Kept apart from the grid effect so the total can arrive while icons load or fall;
    // runCatching swallows a failure, leaving the cached total or 0, which hides the line.
    LaunchedEffect(Unit) { runCatching { loadCatalogTotal(api, catalogTotal) } }

    // The glow box is drawn first, so the content column lies over it.
    Box(
        Modifier
            .fillMaxSize()
            .background(WelcomeUi.Bg),
    ) {
        // Soft accent glow behind the icon grid.
        Box(
            Modifier
                .fillMaxWidth()
                .height(420.dp)
                .background(Brush.verticalGradient(listOf(WelcomeUi.AccentSoft, Color.Transparent))),
        )
        // The system-bar insets keep the brand row and the buttons clear of the status and
        // navigation bars.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MivoliaStoreBrand(height = 26.dp, darkTheme = true)
                // The weighted spacer pushes the skip button to the far end of the row.
                Spacer(Modifier.weight(1f))
                // Both buttons run the same onContinue; only their content lambdas differ.
                TextButton(onClick = onContinue, content = skipButtonLabel)
            }
            // The grid takes the room left between the brand and the texts; its cells shrink from
            // 60 dp on short screens so the buttons stay in view.
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Example: maxWidth 280 dp gives (280 − 42) / 4 = 59.5 dp, and maxHeight 300 dp
                // gives (300 − 56) / 5 = 48.8 dp, so cells are 48.8 dp. coerceAtLeast holds the
                // size at 0 when the gaps alone exceed the room.
                val cellSize = minOf(
                    60.dp,
                    (maxWidth - GRID_SPACING * (GRID_COLUMNS - 1)) / GRID_COLUMNS,
                    (maxHeight - GRID_SPACING * (GRID_ROWS - 1)) / GRID_ROWS,
                ).coerceAtLeast(0.dp)
                // Only the revealed prefix is passed, so the remaining slots render empty.
                WelcomeIconGrid(api, cells.value.take(revealed.intValue), cellSize)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = buildAnnotatedString {
                    // The span recolours only the word Android; the rest takes the Text's white.
                    append("Приложения для ")
                    withStyle(SpanStyle(color = WelcomeUi.AndroidGreen)) { append("Android") }
                },
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // Reading longValue here recomposes this part when loadCatalogTotal updates the state.
            val total = catalogTotal.longValue
            // Example: 39001 becomes "39 001" with appsWord's singular form. A total of 0 gives an
            // empty string, which still takes one line's height.
            Text(
                text = if (total > 0) "${groupDigits(total)} ${appsWord(total)} в каталоге" else "",
                color = WelcomeUi.Muted,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(24.dp))
            // The primary button fills the width and calls the same onContinue as the skip button.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WelcomeUi.Accent,
                    contentColor = Color.White,
                ),
                content = openStorefrontButtonLabel,
            )
        }
    }
}

/** Fixed grid of slots; each revealed cell's icon drops into its slot, the rest stay empty. */
@Composable
private fun WelcomeIconGrid(api: ApiClient, revealedCells: List<GridCell>, cellSize: Dp) {
    // Keys each cell by its slot index row * 4 + col, so row 2, column 1 is key 9; if two cells
    // share a slot, the later one wins.
    val bySlot = revealedCells.associateBy { it.row * GRID_COLUMNS + it.col }
    Column(verticalArrangement = Arrangement.spacedBy(GRID_SPACING)) {
        // All 20 slots are laid out whatever the reveal count, so the grid's size never changes as
        // icons arrive.
        for (row in 0 until GRID_ROWS) {
            Row(horizontalArrangement = Arrangement.spacedBy(GRID_SPACING)) {
                for (col in 0 until GRID_COLUMNS) {
                    // A faint rounded square whose corner radius is 27% of the cell, matching the
                    // icon's corners.
                    Box(
                        Modifier
                            .size(cellSize)
                            .clip(RoundedCornerShape(cellSize * 0.27f))
                            .background(Color.White.copy(alpha = 0.04f)),
                    ) {
                        // A slot with no revealed cell gets no child and keeps only its tinted
                        // square.
                        bySlot[row * GRID_COLUMNS + col]?.let { FallingIcon(api, it, cellSize) }
                    }
                }
            }
        }
    }
}

/**
 * Drops one icon 48 dp into its slot while fading it in, over the cell's fallMs with FastOutSlowIn
 * easing. progress runs from 0 to 1: at 0 the icon is 48 dp up and invisible, and at 0.5 it is 24
 * dp up at half opacity. Both the Animatable and the effect are keyed on the cell, so a different
 * cell restarts from 0.
 */
@Composable
private fun FallingIcon(api: ApiClient, cell: GridCell, size: Dp) {
    // At density 3, 48 dp is 144 px.
    val fallPx = with(LocalDensity.current) { 48.dp.toPx() }
    val progress = remember(cell) { Animatable(0f) }
    LaunchedEffect(cell) {
        // Suspends until the animation ends, and is cancelled if the icon leaves composition.
        progress.animateTo(1f, tween(cell.fallMs, easing = FastOutSlowInEasing))
    }
    StoreIcon(
        api = api,
        app = cell.app,
        size = size,
        cornerRadius = size * 0.27f,
        modifier = Modifier.graphicsLayer {
            // progress is read inside the graphicsLayer block, so each frame updates only the
            // layer and does not recompose.
            translationY = -fallPx * (1f - progress.value)
            alpha = progress.value
        },
    )
}

/** 39000 -> "39 000". */
private fun groupDigits(value: Long): String =
    value.toString().reversed().chunked(3).joinToString(" ").reversed()

/**
 * Picks the Russian plural form. An ending of 11–14 in the last two digits is tested first, so 111
 * takes приложений, 21 takes приложение, 23 takes приложения and 25 takes приложений.
 */
private fun appsWord(count: Long): String = when {
    count % 100 in 11L..14L -> "приложений"
    count % 10 == 1L -> "приложение"
    count % 10 in 2L..4L -> "приложения"
    else -> "приложений"
}
