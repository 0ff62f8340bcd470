package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Evaluation administration: dashboard entries with an evaluation page, opened in the app. */
@RunWith(RobolectricTestRunner::class)
class EvaluationsRegistryTest : AppTestBase() {
    /** Opens the dashboard entry [label], answers "Application" to the choice and waits for [title]. */
    private fun openInApp(label: String, title: String) {
        configured("school-evaladmin")
        signedIn("admin")
        launch()
        shows(label)
        compose.onAllNodesWithText(label)[0].performScrollTo().performClick()
        shows("Application")
        compose.onNodeWithText("Application").performClick()
        shows(title)
    }

    private fun posted(path: String): String {
        compose.waitUntil(15_000) { school!!.requests.any { it.method == "POST" && it.path == path } }
        return school!!.requests.last { it.method == "POST" && it.path == path }.body
    }

    @Test
    fun thePeriodsAreListedAndClosingEntryForAllIsSentToTheSchool() {
        openInApp("Périodes d'évaluation", "Gestion Périodes")
        shows("Première période")
        shows("P1 · S1 · En cours")
        shows("Ouverte — les enseignants peuvent saisir les devoirs")
        // "Clôturer la saisie pour tous ?" answered "Oui" locks the entry of marks for everyone.
        compose.onNodeWithText("Oui").performClick()
        val sent = posted("/evaluations/lock.php")
        assertTrue(sent, sent.contains("\"open\":false") && sent.contains("\"scope\":\"global\""))
        shows("Saisie des évaluations verrouillée.")
    }

    @Test @Config(qualifiers = DIALOG_SCREEN)
    fun aPeriodEnteredInTheDialogIsSavedAtTheSchool() {
        openInApp("Périodes d'évaluation", "Gestion Périodes")
        shows("Ouverte — les enseignants peuvent saisir les devoirs")
        compose.onNodeWithText("+ Nouvelle période").performClick()
        shows("Nouvelle période")
        // Without a name the dialog's "Enregistrer" stays disabled (the screen has no message for it).
        compose.onNodeWithText("Enregistrer").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("P2")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Deuxième période")
        compose.onNodeWithText("Enregistrer").performClick()
        val sent = posted("/evaluations/periodes.php")
        assertTrue(sent, sent.contains("\"action\":\"ajouter\"") && sent.contains("\"code\":\"P2\"") && sent.contains("\"nom\":\"Deuxième période\""))
    }

    @Test
    fun anAppreciationTypedIsSavedAtTheSchool() {
        openInApp("Appréciations", "Appréciation du Titulaire")
        shows("Chantal Mwamba")
        shows("TB : Très bien")
        // The class the school names is loaded again once chosen, and that reply replaces the input:
        // typing waits until it has come ("Générer automatiquement" is disabled while a load runs).
        compose.waitUntil(15_000) { school!!.requests.count { it.path == "/evaluations/appreciations.php" } == 2 }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Générer automatiquement") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The search field comes first, then the pupil's appreciation text.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Élève appliquée")
        shows("1 modifiée(s)", substring = true)
        compose.onNodeWithText("Enregistrer").performClick()
        val sent = posted("/evaluations/appreciations.php")
        assertTrue(sent, sent.contains("\"action\":\"enregistrer\"") && sent.contains("\"matricule\":\"E001\"") && sent.contains("\"texte_appreciation\":\"Élève appliquée\""))
    }

    @Test
    fun aReSitMarkIsSavedOnlyWithItsExamDate() {
        openInApp("Repêchage", "Examen de Repêchage")
        shows("8e B")
        compose.onNodeWithText("Josué Ilunga").performClick()
        shows("Mathématiques")
        compose.onNode(isToggleable()).performClick()
        // Ticked but no exam date: the screen refuses with its own reason.
        shows("Renseignez la date d'examen pour enregistrer les convocations")
        compose.onNodeWithText("Enregistrer").performClick()
        assertTrue(school!!.requests.none { it.method == "POST" && it.path == "/evaluations/repechage_examen.php" })
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("2027-07-10")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("55")
        compose.onNodeWithText("Enregistrer").performClick()
        val sent = posted("/evaluations/repechage_examen.php")
        assertTrue(sent, sent.contains("\"date_examen\":\"2027-07-10\"") && sent.contains("\"IdAttrib\":31") && sent.contains("\"checked\":true") && sent.contains("\"pourcentage\":\"55\""))
    }

    @Test
    fun theOrientationAdviceIsListedAndItsExportAskedOfTheSchool() {
        openInApp("Avis d'orientation", "Avis Orientation (EO2T)")
        shows("Grâce Tshala")
        shows("68,5")
        shows("Apte Humanités (1)")
        compose.onNodeWithText("Exporter Excel (EO2T)").performClick()
        val sent = posted("/auth/web_ticket.php")
        assertTrue(sent, sent.contains("evaluations/export_eo2t.php?annee=2026-2027"))
    }
}
