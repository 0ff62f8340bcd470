/*
 * Drives the QR tile end to end under Robolectric: the test grants the camera permission, taps the
 * scan button, answers the started activity with a picture it draws from a QR code, and then
 * checks the two POST bodies the app sends. The card helper is the only source of the photo, so
 * the code it encodes is what the screen must decode and post. The presence request comes after
 * the identification request, because the presence button is only tapped once the screen reports
 * the pupil identified.
 */
package com.dortarel.edumanage.ui.screens.discipline

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.AppTestBase
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The "Scanner QR" tile: a card photographed identifies the pupil, whose presence is then recorded. */
@RunWith(RobolectricTestRunner::class)
class DisciplineQrTest : AppTestBase() {
    @Test
    fun aScannedCardIdentifiesThePupilAndRecordsThePresence() {
        configured("school-staff")
        signedIn("admin")
        // Granted before launch so that tapping the scan button is not held back by a camera
        // permission request.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val scenario = launch()
        openTile("Scanner QR")
        shows("Bora Ilunga")
        compose.onNodeWithText("Scanner une carte").performClick()
        compose.waitForIdle()
        // The camera answers with the photo of a card carrying the pupil's code.
        scenario.onActivity {
            // This is the intent the screen started for a result; replaying it with RESULT_OK and
            // a bitmap under the "data" extra mimics a camera returning its thumbnail.
            val camera = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", card("EDU:EL-101")))
        }
        shows("Élève identifié.")
        // The decoded text reaches the school with its prefix, so the picture was really read and
        // no code was typed in.
        assertTrue(school!!.requests.last { it.method == "POST" }.body.contains("\"content\":\"EDU:EL-101\""))
        compose.onNodeWithText("Enregistrer la présence").performScrollTo().performClick()
        shows("Présence de Kasongo Amani enregistrée à 07:42.")
        val presence = school!!.requests.last { it.method == "POST" }.body
        // Unlike the scan request, the presence carries the bare matricule "EL-101", without the
        // "EDU:" prefix; the body is passed as the failure message.
        assertTrue(presence, presence.contains("\"matricule\":\"EL-101\"") && presence.contains("\"mode\":\"present\""))
    }

    private fun card(code: String): Bitmap {
        // Encodes the text into a 240 by 240 module matrix, then paints each pixel black where the
        // matrix bit is set and white elsewhere, giving a plain picture the screen's decoder can
        // read back.
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240)
        return Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 240) for (y in 0 until 240) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
}
