package flipboard.boxer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/**
 * The start command (not a test: surefire's default includes skip it). From the project root:
 *
 *     mvn -B -o test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -Dserver.data=stubs/server-data
 *
 * Starts the replacement server on 127.0.0.1 with the data folder, points the app's URL settings at it, starts the
 * program under Robolectric from its launcher intent (the Application of the manifest), follows the activities it
 * starts to the screen reached, prints that screen's visible texts and writes app/target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartProgram {
    @Test
    fun start() {
        val server = AppHarness.startServer()
        println("[start] replacement server at ${server.baseUrl}, data ${AppHarness.dataDir().absolutePath}")
        AppHarness.pointAppAt(server)
        val shown = AppHarness.launch(stopOnError = true)
        val screen = shown.last()
        println("[start] activities: " + shown.joinToString(" -> ") { it.javaClass.simpleName })
        println("[start] screen reached: ${screen.javaClass.name}")
        println("[start] visible texts:")
        AppHarness.visibleTexts(screen).forEach { println("    $it") }
        val png = File(System.getProperty("basedir") ?: ".", "target/start-screen.png")
        if (AppHarness.screenshot(screen, png)) println("[start] screenshot: ${png.absolutePath}")
    }
}
