package com.dortarel.edumanage.ui.components

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.data.repository.Kpis
import com.dortarel.edumanage.ui.theme.EduTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

// The app's own Application is not in the build yet; the chart runs on a plain one.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartsTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule starts a bare ComponentActivity, which the app's manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }.around(compose)

    /** Heights in pixels of the coloured columns taller than [minHeight], from left to right. */
    private fun columnHeights(minHeight: Int): List<Int> {
        val view = compose.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        val perX = (0 until image.width).map { x ->
            (0 until image.height).count { y ->
                val hsv = FloatArray(3).also { Color.colorToHSV(image.getPixel(x, y), it) }
                hsv[1] > 0.35f && hsv[2] > 0.3f
            }
        }
        // Neighbouring x with coloured pixels form one column; its height is the tallest of them.
        val columns = mutableListOf<Int>()
        var current = 0
        for (count in perX + 0) {
            if (count > 0) current = maxOf(current, count) else if (current > 0) { columns += current; current = 0 }
        }
        return columns.filter { it >= minHeight }
    }

    @Test
    fun barChartDrawsOneColumnPerPositiveCountInProportion() {
        val kpis = mutableStateOf<Kpis?>(null)
        compose.setContent { EduTheme { kpis.value?.let { EduKpiCharts(it) } } }
        // The chart enters once the themed window has settled, as it does on a loaded screen.
        compose.waitForIdle()
        kpis.value = Kpis(eleves = 240, enseignants = 120, classes = 0, incidents = 0, paiementsParDevise = emptyMap())
        compose.onNodeWithText("Effectifs de l'établissement").assertExists()
        compose.onNodeWithText("240").assertExists()
        // Vico computes the model off the main thread and animates the columns in.
        var heights = emptyList<Int>()
        val deadline = System.currentTimeMillis() + 20_000
        while (!(heights.size == 2 && heights[0] > heights[1] * 1.8) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            compose.mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
            heights = columnHeights(minHeight = 40)
        }
        assertEquals(2, heights.size)
        assertEquals(2.0, heights[0].toDouble() / heights[1], 0.1)
    }
}
