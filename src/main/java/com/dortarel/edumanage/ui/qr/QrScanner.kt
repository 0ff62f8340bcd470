package com.dortarel.edumanage.ui.qr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.dortarel.edumanage.ui.media.rememberCameraCapture
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Text of the QR code in the picture, or null when none can be read. */
internal fun decodeQr(bitmap: Bitmap): String? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}

/**
 * Returns an action that photographs a QR code with the camera and hands its text to onResult;
 * a photo without a readable code, a refusal or a missing camera goes to onError.
 */
@Composable
fun rememberQrScanner(onResult: (String) -> Unit, onError: (String) -> Unit): () -> Unit =
    rememberCameraCapture(
        onCaptured = { photo ->
            photo.bitmap?.let(::decodeQr)?.let(onResult) ?: onError("Aucun QR code lisible. Cadrez le code de plus près et réessayez.")
        },
        onError = onError,
    )

/** Image choisie sur l'appareil (capture d'écran, photo de la carte), puis décodée. */
@Composable
fun rememberQrImageScanner(onResult: (String) -> Unit, onError: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val bitmap = runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            bitmap?.let(::decodeQr)?.let(onResult) ?: onError("Aucun QR lisible sur cette image.")
        }
    }
    return { picker.launch("image/*") }
}
