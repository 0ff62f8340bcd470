package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * "Ma fiche d'identité": the fields the school lets the user ask to correct, read with the user's
 * session. (The correction dialog is not driven here: under Robolectric, Compose never gets idle
 * once that dialog with its text fields is shown.)
 */
@RunWith(RobolectricTestRunner::class)
class TeacherIdentityTest : AppTestBase() {
    @Test
    fun offersTheFieldsTheSchoolServes() {
        configured("school-admin-jobs")
        signedIn("admin")
        launch()
        openTile("Ma fiche d'identité")
        shows("Corriger : Grade / diplôme")
        shows("Corriger : Adresse du domicile")
        assertEquals("Bearer jwt-admin", school!!.requests.last { it.path == "/profile/me.php" }.authorization)
    }
}
