package ru.mivolia.store.util

import android.app.Activity
import android.os.Build
import android.view.Display
import android.view.WindowManager

/**
 * Просит у системы режим дисплея с наибольшей частотой обновления при текущем
 * разрешении. Если частота такого режима ниже 89 Гц, ничего не меняется.
 */
fun Activity.enableHighRefreshRate() {
    val display = currentDisplay() ?: return
    val currentMode = display.mode
    // If no mode matches the current physical resolution, every supported mode is considered
    // instead, so the chosen mode may have a different resolution.
    val sameResolutionModes = display.supportedModes
        .filter {
            it.physicalWidth == currentMode.physicalWidth &&
                it.physicalHeight == currentMode.physicalHeight
        }
        .ifEmpty { display.supportedModes.toList() }

    // Режим с максимальной частотой; при равенстве берётся первый.
    val targetMode = sameResolutionModes.maxByOrNull { it.refreshRate } ?: return

    // Below 89 Hz, neither the preferred mode nor the frame rate request is touched.
    if (targetMode.refreshRate < 89f) return

    val currentAttributes: WindowManager.LayoutParams = window.attributes
    // Writing the attributes back applies the change, so it is skipped when this mode is already
    // preferred.
    if (currentAttributes.preferredDisplayModeId != targetMode.modeId) {
        currentAttributes.preferredDisplayModeId = targetMode.modeId
        window.attributes = currentAttributes
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // На Android 15+ дополнительно запрашивается частота кадров для корневого View.
        window.decorView.post {
            window.decorView.setRequestedFrameRate(
                /* frameRate = */ -4f
            )
        }
    }
}

private fun Activity.currentDisplay(): Display? {
    @Suppress("DEPRECATION")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return display ?: windowManager.defaultDisplay
    @Suppress("DEPRECATION")
    return windowManager.defaultDisplay
}
