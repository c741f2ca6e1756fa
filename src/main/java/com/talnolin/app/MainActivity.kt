/*
 * Hosts the app in one activity. It draws edge to edge behind transparent system bars and gets the
 * shared HomeModel. It builds the fusion auth coordinator only when the feature reports ready,
 * paints the window background from the theme choice, and then hands model and insets controller
 * to ThemedActivityContent. The coordinator lives as long as the activity and is closed and
 * cleared in onDestroy.
 */
package com.talnolin.app

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import com.talnolin.app.auth.FusionAuthCoordinator
import com.talnolin.app.auth.FusionAuthFeature
import com.talnolin.app.auth.FusionSdkDriver
import com.talnolin.app.data.TalnoLinApi

class MainActivity : ComponentActivity() {
    internal var fusionAuthCoordinator: FusionAuthCoordinator? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing behind the system bars lets the transparent bar colors set next show the content
        // underneath.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // ViewModelProvider returns the same HomeModel instance across configuration changes of
        // this activity.
        val model = ViewModelProvider(this)[HomeModel::class.java]
        // When the feature is not ready the coordinator stays null, so every caller must handle
        // its absence.
        fusionAuthCoordinator = if (FusionAuthFeature.isReady()) {
            FusionAuthCoordinator(
                settings = FusionAuthFeature.settings(),
                backend = TalnoLinApi(applicationContext),
                // The SDK driver is created by reflection from its class name.
                sdkFactory = { Class.forName("com.talnolin.app.auth.AlicomFusionSdkDriver").getDeclaredConstructor().newInstance() as FusionSdkDriver }
            )
        } else {
            null
        }
        // True when the system is in night mode; ThemeMode.resolve weighs this against
        // model.themeMode.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.decorView.setBackgroundColor(
            if (ThemeMode.resolve(model.themeMode, dark)) 0xFF1B1714.toInt() else 0xFFFFF8F2.toInt()
        )
        setContent { ThemedActivityContent(model, this, controller).Content() }
    }

    override fun onDestroy() {
        fusionAuthCoordinator?.close()
        fusionAuthCoordinator = null
        super.onDestroy()
    }
}
