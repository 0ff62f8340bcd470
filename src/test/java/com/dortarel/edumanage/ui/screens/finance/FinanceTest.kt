package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The finance pages the school describes, reached from its dashboard's links. */
@RunWith(RobolectricTestRunner::class)
class FinanceTest : AppTestBase() {
    @Test
    fun aFinanceLinkOpensTheServerPageAndItsFormSendsTheAction() {
        configured("school-finance")
        signedIn("accountant")
        launch()
        openTile("Tableau comptable")
        shows("Tableau de bord comptable")
        shows("Encaissé du jour")
        assertTrue(school!!.requests.any { it.path == "/finance/page.php" && "page=dashboard" in it.query })
        compose.onNodeWithText("Note de clôture").performScrollTo().performTextInput("RAS")
        compose.onNodeWithText("Clôturer la caisse").performScrollTo().performClick()
        shows("Caisse principale clôturée.")
        val sent = Json.parseToJsonElement(school!!.requests.last { it.path == "/finance/action.php" }.body).jsonObject
        assertEquals("cloturer", sent["action"]!!.jsonPrimitive.content)
        // The hidden field goes out with the typed one.
        val donnees = sent["donnees"]!!.jsonObject
        assertEquals("principale", donnees["caisse"]!!.jsonPrimitive.content)
        assertEquals("RAS", donnees["note"]!!.jsonPrimitive.content)
    }
}
