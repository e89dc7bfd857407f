/*
 * Hosts the radio app's Compose UI, themes it from the RadioViewModel state, and routes incoming
 * intents to that view model. onCreate installs the splash screen, asks for notification
 * permission, handles the launch intent, and only then sets the content. onNewIntent runs the same
 * intent handling for intents that arrive later. An intent can carry a shortcut extra, a data URI,
 * or both. Station links open the shared station, and other links to the site open
 * WebPageActivity.
 */
package com.welderel.radio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welderel.radio.data.DeepLink
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.ui.MainContent
import com.welderel.radio.ui.RadioViewModel
import com.welderel.radio.ui.TELEVISION_FONT_SCALE
import com.welderel.radio.ui.rememberDeviceProfile
import com.welderel.radio.ui.theme.RadioTheme

class MainActivity : ComponentActivity() {
    private val viewModel: RadioViewModel by viewModels()

    /**
     * Registered as a field because the result API requires registration before the activity
     * starts. The grant result is ignored, so a denial changes nothing here.
     */
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library expects installSplashScreen to be called before
        // super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        askForNotifications()
        // The launch intent is handled before setContent, so a shortcut or station link reaches
        // the view model on first start; an activity recreated after rotation has handled it.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            // Recomposes whenever the view model's state changes, but collects only while the
            // lifecycle is at least STARTED.
            val state by viewModel.state.collectAsStateWithLifecycle()
            val profile = rememberDeviceProfile()
            val dark = when (state.themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            // Scale the UI up on TV.
            RadioTheme(dark, if (profile.isTelevision) TELEVISION_FONT_SCALE else 1.0f) {
                SystemBars(dark)
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    MainContent(viewModel, state)
                }
            }
        }
    }

    /** Light status and navigation bar icons only in light themes (paired with enableEdgeToEdge in onCreate). */
    @Composable
    private fun SystemBars(dark: Boolean) {
        val view = LocalView.current
        // Keyed on dark, so the bar icons are updated only when the theme flips, for example when
        // SYSTEM mode follows a change to the device's dark setting.
        LaunchedEffect(dark) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }

    private fun askForNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward. On older devices
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // An intent delivered while the activity is already running arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, later reads of intent return this intent instead of the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // The shortcut extra and the data URI are checked independently, so one intent can trigger
        // both actions.
        intent?.getStringExtra(EXTRA_SHORTCUT)?.let { viewModel.handleShortcut(it) }
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data?.toString() ?: return
        // A recognised station id takes priority, and such a link never opens a web page.
        val id = DeepLink.stationId(uri)
        if (id != null) {
            viewModel.openSharedStation(id)
            return
        }
        // Other links to the site open in the in-app WebPageActivity.
        if (DeepLink.belongsToSite(uri)) {
            startActivity(WebPageActivity.intent(this, getString(R.string.app_name), uri))
        }
    }

    private companion object {
        const val EXTRA_SHORTCUT = "shortcut"
    }
}
