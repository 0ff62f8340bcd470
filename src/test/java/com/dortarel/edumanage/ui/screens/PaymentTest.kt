/*
 * Seeds one pupil into the local database under the sync engine's data context. As the accountant,
 * it then finds the pupil by matricule, cashes 50 USD against the 80.50 owed and confirms. The
 * receipt number returned must show, and the JSON sent to the payment endpoint is parsed and
 * checked field by field.
 */
package com.dortarel.edumanage.ui.screens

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recording a fee payment from the "Comptabilité" tile. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest : AppTestBase() {
    @Test
    fun aPaymentRecordedOnTheServerShowsItsReceipt() {
        configured("school-finance")
        signedIn("accountant")
        prefs.userId = "9"
        launch()
        // The dashboard is up before the pupil row is written.
        shows("Comptabilité")
        // A pupil synced earlier, in the signed-in user's data.
        koin.get<EduManageDatabase>().eduManageQueries.upsertEntity(
            "eleve", "EL-0042", "2026-2027",
            """{"matricule":"EL-0042","nom":"Tshibangu","prenom":"Grace","nomSalle":"5e A"}""",
            null, koin.get<SyncEngine>().dataContext,
        )
        openTile("Comptabilité")
        shows("Nom ou matricule de l'élève")
        compose.onNodeWithText("Nom ou matricule de l'élève").performTextInput("EL-0042")
        shows("Tshibangu Grace")
        compose.onNodeWithText("Tshibangu Grace").performClick()
        // The balance shown before paying; cashing 50 would leave 30.50.
        shows("Reste à payer : 80.50 $")
        compose.onNodeWithText("Montant").performScrollTo().performTextInput("50")
        // The label echoes the typed amount with two decimals and the currency code: 50 becomes
        // 50.00 USD.
        compose.onNodeWithText("Encaisser 50.00 USD").performScrollTo().performClick()
        compose.onNodeWithText("Confirmer").performClick()
        shows("R-2026-0107")
        val sent = Json.parseToJsonElement(school!!.requests.last { it.path == "/finance/payment.php" }.body).jsonObject
        assertEquals("EL-0042", sent["matricule"]!!.jsonPrimitive.content)
        // Neither mode nor methode is picked in the form, so these are the values it sends
        // unprompted.
        assertEquals("auto", sent["mode"]!!.jsonPrimitive.content)
        // montant travels as a JSON number, so its content reads 50.0, not the typed 50.
        assertEquals("50.0", sent["montant"]!!.jsonPrimitive.content)
        assertEquals("cash", sent["methode"]!!.jsonPrimitive.content)
    }
}
