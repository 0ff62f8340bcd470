/*
 * Opens the teachers list as an admin, picks one teacher and checks the profile sheet the school
 * serves: diploma, phone, and a class with its weighting.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeachersDirectoryTest : AppTestBase() {
    @Test
    fun aTeacherChosenInTheListOpensTheProfileSheetTheSchoolServes() {
        configured("school-staffdir")
        signedIn("admin")
        launch()
        shows("Enseignants")
        // Index 0 because the label appears more than once; the first match opens the list.
        compose.onAllNodesWithText("Enseignants")[0].performClick()
        shows("Aline Tshala")
        compose.onNodeWithText("Jean Mukendi").performClick()
        shows("Licencié")
        shows("Téléphone : 0990001122")
        shows("Classe 4e B · pondération 40")
    }
}
