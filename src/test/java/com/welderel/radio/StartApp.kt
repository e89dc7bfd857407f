package com.welderel.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
class StartApp : RunningAppTest() {
    @Test
    fun start() {
        lateinit var activity: MainActivity
        launch().onActivity { activity = it }
        val s = await { !it.discoverLoading && it.popular.isNotEmpty() }
        // A little longer, so the station logos are drawn too.
        repeat(20) { rule.waitForIdle(); Thread.sleep(100) }

        println("== WeldeRel Radio against ${site.origin()}")
        println("== Home tab, as the screen shows it:")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("  $it") }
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
}
