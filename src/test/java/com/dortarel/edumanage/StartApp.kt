package com.dortarel.edumanage

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Opens the app as a user does on a fresh install, EduManageApp then MainActivity, in Robolectric,
 * with the host's keystore stand-in, and prints the texts the screen shows once it has settled.
 * Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            // Settled: the same texts for three seconds.
            var shown = emptyList<String>()
            var since = System.currentTimeMillis()
            compose.waitUntil(30_000) {
                val now = texts()
                if (now != shown) { shown = now; since = System.currentTimeMillis() }
                now.isNotEmpty() && System.currentTimeMillis() - since > 3_000
            }
            println(texts().joinToString("\n"))
        }
    }
}
