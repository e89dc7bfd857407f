package com.welderel.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderel.radio.ui.RadioViewModel
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test of the suite (its name does not end in Test): the start command. It starts the site
 * stand-in, launches MainActivity against it, prints what the Home tab lists and draws the screen
 * into target/start-home.png. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    companion object {
        private lateinit var site: StandInSite

        // Before the application starts, so the RadioApi it creates talks to the stand-in.
        @JvmStatic
        @BeforeClass
        fun startSite() {
            site = StandInSite.start()
            System.setProperty("radio.origin", site.origin)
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

    @Test
    fun start() {
        // Robolectric binds the app's MediaController to the playback service only when told to.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val service = Robolectric.buildService(RadioPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        val vm = ViewModelProvider(activity)[RadioViewModel::class.java]
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            rule.waitForIdle()
            val s = vm.state.value
            if (!s.discoverLoading && s.popular.isNotEmpty()) break
            Thread.sleep(100)
        }
        // A little longer, so the station logos are drawn too.
        repeat(20) { rule.waitForIdle(); Thread.sleep(100) }

        val s = vm.state.value
        println("== WeldeRel Radio against ${site.origin}")
        println("== Home tab, as the screen shows it:")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        println("== Featured: ${s.discover.firstOrNull()?.name}")
        println("== Recently played: ${s.recent.joinToString { it.name }}")
        println("== Popular: ${s.popular.joinToString { it.name }}")
        println("== Fresh picks: ${s.discover.drop(1).joinToString { it.name }}")
        s.discoverError?.let { println("== Error: $it") }

        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/start-home.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen: ${png.absolutePath}")
        assertTrue("Home listed no stations", s.discover.isNotEmpty())
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
