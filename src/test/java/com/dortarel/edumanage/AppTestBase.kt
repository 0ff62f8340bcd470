package com.dortarel.edumanage

import android.content.Intent
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.AccessEvents
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import com.dortarel.edumanage.stubs.SchoolServerStub
import com.dortarel.edumanage.ui.nav.SchoolLink
import com.dortarel.edumanage.ui.nav.ScreenMemory
import com.dortarel.edumanage.ui.screens.DashboardReturn
import java.nio.file.Paths
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.koin.compose.ComposeContextWrapper
import org.koin.compose.LocalKoinApplication
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config

/**
 * The app as a user opens it: EduManageApp and MainActivity, with the school stand-in behind a
 * stored school (the licence hub does not answer here, so tests start behind its check).
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTestBase {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()

        /**
         * Screen for a test that opens a dialog holding a text field: on a screen wider than the
         * framework's preferred dialog width (320dp), Robolectric measures the dialog window at
         * 320dp and at the full width in turn on every pass, and the text field re-laid out each
         * time never lets Compose get idle (a plain material3 AlertDialog does the same).
         */
        const val DIALOG_SCREEN = "w320dp-h891dp"
    }

    @get:Rule val compose = createEmptyComposeRule()
    protected var school: SchoolServerStub? = null
    protected val koin get() = GlobalContext.get()
    protected val prefs get() = koin.get<AppPreferences>()

    /**
     * What a fresh process has: Koin's Compose default keeps the first Koin it meets in a process,
     * while each test's EduManageApp starts a new graph, so the default is pointed at this one;
     * and the dashboard's and the screens' process-wide memories start empty (a screen would
     * otherwise reopen at the level an earlier test left it).
     */
    @Before
    fun freshProcess() {
        val holder = CompositionLocal::class.java.getMethod("getDefaultValueHolder\$runtime").invoke(LocalKoinApplication)
        (holder.javaClass.getDeclaredMethod("getCurrent").apply { isAccessible = true }.invoke(holder) as ComposeContextWrapper<*>).resetValue()
        DashboardReturn.reset()
        ScreenMemory.reset()
    }

    @After
    fun stop() {
        school?.close()
        AccessEvents.restored()
        SchoolLink.consume()
    }

    /** A school chosen earlier through the hub, whose API is the stand-in serving [data]. */
    protected fun configured(data: String = "school-api") {
        val stub = SchoolServerStub(Paths.get(javaClass.getResource("/$data")!!.toURI())).also { school = it }
        koin.get<ConfigStore>().save(
            SchoolConfig(ecoleId = "12", ecoleNom = "Les Bâtisseurs", urlPublic = "https://batisseurs.example", urlApi = stub.url, cleLicence = "LIC-12"),
        )
    }

    protected fun signedIn(role: String = "teacher") {
        prefs.jwtToken = "jwt-$role"
        prefs.userRole = role
        prefs.userName = "Marie Kabila"
    }

    /** Opens a module the way a user does: its tile on the dashboard the stand-in serves. */
    protected fun openTile(label: String) {
        shows(label)
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    protected fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    protected fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
