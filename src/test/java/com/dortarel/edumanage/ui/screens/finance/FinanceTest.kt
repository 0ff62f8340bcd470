/*
 * Three finance flows for an accountant. The first opens a page the school describes through its
 * page endpoint and submits its form. The second seeds a synced payment straight into the local
 * database and reads it back in the report, and the third reaches a native cash screen through
 * nested menu entries. The action body is parsed as JSON, so each field is checked exactly.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.db.EduManageDatabase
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
        // The page is requested by name in the query string.
        assertTrue(school!!.requests.any { it.path == "/finance/page.php" && "page=dashboard" in it.query })
        compose.onNodeWithText("Note de clôture").performScrollTo().performTextInput("RAS")
        compose.onNodeWithText("Clôturer la caisse").performScrollTo().performClick()
        shows("Caisse principale clôturée.")
        // Parsed instead of searched as text, so the nested "donnees" object can be checked field
        // by field.
        val sent = Json.parseToJsonElement(school!!.requests.last { it.path == "/finance/action.php" }.body).jsonObject
        assertEquals("cloturer", sent["action"]!!.jsonPrimitive.content)
        // The hidden field goes out with the typed one.
        val donnees = sent["donnees"]!!.jsonObject
        assertEquals("principale", donnees["caisse"]!!.jsonPrimitive.content)
        assertEquals("RAS", donnees["note"]!!.jsonPrimitive.content)
    }

    @Test
    fun theFinanceReportShowsARecordedPaymentOf029AsItIsNotACentLess() {
        configured("school-finance")
        signedIn("accountant")
        prefs.userId = "9"
        // A payment synced earlier, in the signed-in user's data.
        koin.get<EduManageDatabase>().eduManageQueries.upsertEntity(
            "paiements", "P-1", "",
            """{"matricule":"EL-0042","montant_paye":"0.29","devise":"USD","date_paiement":"2026-10-06"}""",
            null, koin.get<SyncEngine>().dataContext,
        )
        launch()
        openTile("Rapports finance")
        // The amount is stored as the string "0.29" and must come out unchanged.
        shows("Encaissé 0.29 USD")
        // 0.29 held as a double and multiplied by 100 gives 28.999999999999996, so truncating to
        // cents would show 0.28; no text may contain "0.28 USD".
        assertEquals(0, compose.onAllNodes(hasText("0.28 USD", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun aMenuEntryWithoutKeyToTheCashStatePageOpensItsNativeScreen() {
        configured("school-cashmenu")
        signedIn("accountant")
        launch()
        // The cash menu sits behind the "Menu" entry, and "Caisses du jour" is nested under
        // "Caisse & finances".
        shows("Menu")
        compose.onNodeWithText("Menu").performClick()
        openTile("Caisse & finances")
        openTile("Caisses du jour")
        // The native screen is recognised by its own title.
        shows("État des caisses")
    }
}
