package com.dortarel.edumanage.ui.media

import android.Manifest
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** A photo ready to send: JPEG bytes with their file name and type, and the decoded picture. */
class PickedImage(val bytes: ByteArray, val fileName: String, val mimeType: String, val bitmap: Bitmap?)

fun Bitmap.toImageBitmap(): ImageBitmap = asImageBitmap()

/** The picture scaled down to at most 1280 px a side and compressed as JPEG (quality 85). */
private fun Bitmap.toPickedImage(): PickedImage {
    val scale = minOf(1f, 1280f / maxOf(width, height))
    val picture = if (scale < 1f) Bitmap.createScaledBitmap(this, (width * scale).toInt(), (height * scale).toInt(), true) else this
    val out = ByteArrayOutputStream()
    picture.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return PickedImage(out.toByteArray(), "photo_${System.currentTimeMillis()}.jpg", "image/jpeg", picture)
}

/** The picture turned upright as the photo's orientation tag says; as it is without a readable tag. */
private fun Bitmap.turnedAsTagged(photo: InputStream?): Bitmap {
    val tag = runCatching { photo!!.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) } }.getOrNull()
    val degrees = when (tag) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return this
    }
    return Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)
}

/** Returns an action opening the gallery; the chosen picture goes to onPicked, a failure to onError. */
@Composable
fun rememberImagePicker(onPicked: (PickedImage) -> Unit, onError: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it)!! }
                .turnedAsTagged(context.contentResolver.openInputStream(uri))
        }
            .onSuccess { onPicked(it.toPickedImage()) }
            .onFailure { onError("Image illisible. Choisissez une autre photo.") }
    }
    return {
        try {
            launcher.launch("image/*")
        } catch (e: ActivityNotFoundException) {
            onError("Aucune galerie disponible sur cet appareil.")
        }
    }
}

/**
 * Returns an action taking a photo with the camera, after asking for the camera permission; the
 * photo goes to onCaptured, a refusal or a missing camera to onError.
 */
@Composable
fun rememberCameraCapture(onCaptured: (PickedImage) -> Unit, onError: (String) -> Unit): () -> Unit {
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { onCaptured(it.toPickedImage()) }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) return@rememberLauncherForActivityResult onError("Autorisez l'appareil photo pour continuer.")
        try {
            capture.launch(null)
        } catch (e: ActivityNotFoundException) {
            onError("Aucun appareil photo disponible sur cet appareil.")
        }
    }
    return { permission.launch(Manifest.permission.CAMERA) }
}
