/*
 * Three runs through the profile screen. The first checks the account the school serves and that
 * sign-out returns to the credentials screen. The second checks that a failed update check
 * surfaces as an error, not as "up to date". The third picks a gallery photo whose EXIF tag asks
 * for a quarter turn: it writes a real JPEG, serves it through a registered content URI and
 * answers the picker's result, then decodes the uploaded bytes to check that the picture arrived
 * rotated.
 */
package com.dortarel.edumanage.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** "Mon profil", opened from its dashboard tile. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTestBase() {
    @Test
    fun showsTheAccountTheSchoolReturnsAndLogoutReturnsToSignIn() {
        configured("school-notif")
        signedIn()
        launch()
        openTile("Mon profil")
        shows("Marie Kabila Ngoy")
        shows("Les Bâtisseurs")
        compose.onNodeWithContentDescription("Déconnexion").performClick()
        shows("Identifiants")
        // Sign-out must also clear the logged-in flag kept in preferences.
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun aFailedUpdateCheckShowsItsErrorAndNotThatTheAppIsUpToDate() {
        // The stand-in has no app/version.php: the check gets a 404.
        configured("school-notif")
        signedIn()
        launch()
        openTile("Mon profil")
        shows("À propos de l'application")
        compose.onNodeWithText("À propos de l'application").performScrollTo().performClick()
        shows("Rechercher une mise à jour")
        compose.onNodeWithText("Rechercher une mise à jour").performClick()
        val error = hasText("L’établissement n’a pas encore l’API mobile", substring = true)
        // Waits for either outcome, so a wrong result fails the assertions below instead of
        // running into the timeout.
        compose.waitUntil(15_000) { compose.onAllNodes(error or hasText("Application à jour.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Application à jour.").assertDoesNotExist()
        compose.onNode(error).assertExists()
    }

    /**
     * NATIVE graphics mode lets Bitmap compress and BitmapFactory decode real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGalleryPhotoTaggedAsTurnedIsSentUpright() {
        configured("school-notif")
        signedIn()
        // A 40 × 20 picture whose tag says to turn it a quarter: upright it is 20 wide, 40 high.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val file = File(context.cacheDir, "portrait.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The orientation tag is written after compression, since Bitmap.compress writes no EXIF
        // data.
        ExifInterface(file.path).run { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        val uri = Uri.parse("content://gallery/portrait.jpg")
        // The content resolver returns the cache file for this URI, so the app reads it as it
        // would a gallery pick.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        val scenario = launch()
        openTile("Mon profil")
        shows("Marie Kabila Ngoy")
        compose.onNodeWithContentDescription("Changer la photo de profil").performClick()
        shows("Galerie")
        compose.onNodeWithText("Galerie").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            // The gallery option starts an activity for a result. The test takes that request and
            // answers it with the URI, as a picker would.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitUntil(15_000) { school!!.requests.any { it.path == "/profile/avatar.php" } }
        val sent = school!!.requests.single { it.path == "/profile/avatar.php" }.bytes
        // The upload body may wrap the image, so the JPEG start marker FF D8 is searched for
        // rather than assuming it sits at offset 0.
        val jpeg = (0 until sent.size - 1).first { sent[it] == 0xFF.toByte() && sent[it + 1] == 0xD8.toByte() }
        // inJustDecodeBounds reads only the width and height into the options, without building a
        // bitmap.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent, jpeg, sent.size - jpeg, size)
        // An upload that ignored the tag would decode as 40 to 20.
        assertEquals(20 to 40, size.outWidth to size.outHeight)
    }
}
