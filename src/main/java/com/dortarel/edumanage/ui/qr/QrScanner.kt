/*
 * Reads a QR code from a photo taken with the camera app (after the camera permission) or from an
 * image picked on the device, and decodes it with ZXing. Each function returns the action that
 * starts the capture; the decoded text goes to onResult, a failure message to onError.
 */
package com.dortarel.edumanage.ui.qr

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Photo prise par l'appareil photo, puis décodée. */
@Composable
fun rememberQrScanner(onResult: (String) -> Unit, onError: (String) -> Unit): () -> Unit {
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) deliver(decodeQr(bitmap), onResult, onError)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else onError("Autorisez l'appareil photo pour scanner un QR.")
    }
    return { permission.launch(Manifest.permission.CAMERA) }
}

/** Image choisie sur l'appareil (capture d'écran, photo de la carte), puis décodée. */
@Composable
fun rememberQrImageScanner(onResult: (String) -> Unit, onError: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val bitmap = runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            deliver(bitmap?.let(::decodeQr), onResult, onError)
        }
    }
    return { picker.launch("image/*") }
}

private fun deliver(text: String?, onResult: (String) -> Unit, onError: (String) -> Unit) {
    if (text != null) onResult(text) else onError("Aucun QR lisible sur cette image.")
}

/** Texte du QR de l'image, ou null s'il n'y en a pas de lisible. */
internal fun decodeQr(bitmap: Bitmap): String? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    return runCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
}
