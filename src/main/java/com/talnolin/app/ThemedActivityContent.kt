/*
 * Resolves the app theme from the model's stored mode and the system night setting, then draws the
 * main activity content inside that theme.
 */
package com.talnolin.app

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowInsetsControllerCompat
import com.talnolin.app.ui.TalnoLinTheme

internal class ThemedActivityContent(
    private val model: HomeModel,
    private val activity: MainActivity,
    private val windowInsetsController: WindowInsetsControllerCompat,
) {
    @Composable
    fun Content() {
        // Masking uiMode isolates the night bits, so systemDark is true only when they equal
        // UI_MODE_NIGHT_YES.
        val systemDark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val themeMode = ThemeMode.resolve(model.themeMode, systemDark)
        TalnoLinTheme(themeMode) {
            MainActivityContent(activity, themeMode, windowInsetsController, model)
        }
    }
}
