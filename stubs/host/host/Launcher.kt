// The start, Robolectric being the Android host: builds MainActivity as Android would, renders the
// content it set with desktop Compose, saves the first screen to target/screen.png and prints the
// texts on it. Run with: mvn test -Dtest=Launcher
package host

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import com.ixsatia.vpn.standalone.ui.MainActivity
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.mainClock.autoAdvance = false
        compose.setContent { activity.content!!() }
        compose.mainClock.advanceTimeBy(500)
        val screen = File("target/screen.png")
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", screen)
        println("Screen saved to ${screen.absolutePath}")
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("  " + it.text) }
    }
}
