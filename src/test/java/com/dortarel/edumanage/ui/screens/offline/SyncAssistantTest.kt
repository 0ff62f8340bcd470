/*
 * One test: a payment queued in the SyncEngine before launch is listed with its label and count,
 * and "Envoyer maintenant" sends it to the push endpoint.
 */
package com.dortarel.edumanage.ui.screens.offline

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.data.sync.SyncEngine
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Assistant de synchronisation": a payment saved offline waits to be sent; sending now pushes it. */
@RunWith(RobolectricTestRunner::class)
class SyncAssistantTest : AppTestBase() {
    @Test
    fun showsWaitingPaymentAndSendsIt() {
        configured("school-misc")
        signedIn("comptable")
        prefs.userId = "31"
        // Queued before launch so the screen finds it at start; the label given here is the text
        // the list shows.
        koin.get<SyncEngine>().enqueue("create", "paiements", "P-2", """{"matricule":"E001","montant":50}""", label = "Paiement E001 · 50 USD")
        launch()
        openTile("Assistant de synchronisation")
        shows("Paiement E001 · 50 USD")
        shows("1 saisie(s) à envoyer")
        compose.onNodeWithText("Envoyer maintenant").performScrollTo().performClick()
        // Either end message is accepted, because the test checks that a push was attempted, not
        // whether the school took it.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Envoi terminé.") or hasText("L’école reste injoignable : nouvel essai automatique."))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The push body names the "paiements" entity of the queued entry.
        assertTrue(school!!.requests.any { it.path == "/sync/push.php" && it.body.contains("\"paiements\"") })
    }
}
