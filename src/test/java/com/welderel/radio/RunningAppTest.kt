package com.welderel.radio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderel.radio.ui.RadioViewModel
import com.welderel.radio.ui.UiState
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.RadioSite
import java.time.Duration

/**
 * The app as a person runs it: the site stand-in (stubs/RadioSite.java) that `radio.origin` points
 * at, the playback service that the app's MediaController binds to, and MainActivity.
 */
abstract class RunningAppTest {
    companion object {
        lateinit var site: RadioSite

        @JvmStatic
        @BeforeClass
        fun startSite() {
            site = RadioSite.start(0)
            System.setProperty("radio.origin", site.origin())
        }

        @JvmStatic
        @AfterClass
        fun stopSite() {
            System.clearProperty("radio.origin")
            site.stop()
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val service = Robolectric.buildService(RadioPlaybackService::class.java)
    protected lateinit var vm: RadioViewModel

    @Before
    fun bindPlaybackService() {
        // Robolectric binds the app's MediaController to the playback service only when told to.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioPlaybackService::class.java),
            service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    /** Every activity [launch] started; closed after each test, or a later test's UI never idles. */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun destroyPlaybackService() {
        launched.forEach { it.close() }
        service.destroy()
    }

    /** Starts MainActivity, with [intent] when given, as the launcher or a link would. */
    protected fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        // The default view-model factory keeps the first test's Application in a static; without
        // this reset a later test's view model would talk through that old app (api, prefs, alarms).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
        launched += scenario
        scenario.onActivity { vm = ViewModelProvider(it)[RadioViewModel::class.java] }
        return scenario
    }

    /** Lets the app work (looper, network threads) until [check] holds for what the UI shows. */
    protected fun awaitUi(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            rule.waitForIdle()
            if (check()) return rule.waitForIdle()
            // The clock is Robolectric's: without this it stands still once the UI is idle, and
            // the player's own thread, which waits on it, never reports a stream's failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        throw AssertionError("never reached; state: ${vm.state.value}")
    }

    /** Runs the main looper (and lets other threads work) until [check] holds, without any UI. */
    protected fun idleUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue(check())
    }

    /** Waits until the view model's state meets [check], and returns that state. */
    protected fun await(check: (UiState) -> Boolean): UiState {
        awaitUi { check(vm.state.value) }
        return vm.state.value
    }
}
