package com.dortarel.edumanage.platform

import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/** Authentification biométrique du système (empreinte, visage), depuis l'activité au premier plan. */
class BiometricAuth {
    val isAvailable: Boolean
        get() {
            val ctx = AndroidRuntime.appContext ?: return false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
            val manager = ctx.getSystemService(BiometricManager::class.java) ?: return false
            return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }

    /** Libellé des méthodes présentes sur l'appareil. */
    fun methodsLabel(): String {
        val pm = AndroidRuntime.appContext?.packageManager ?: return "la biométrie"
        val methods = listOfNotNull(
            "l'empreinte digitale".takeIf { pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) },
            "le visage".takeIf { pm.hasSystemFeature(PackageManager.FEATURE_FACE) },
        )
        return methods.joinToString(" ou ").ifBlank { "la biométrie" }
    }

    fun authenticate(title: String, subtitle: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val activity = AndroidRuntime.currentActivity
        if (activity == null || !isAvailable) {
            onError("Biométrie indisponible sur cet appareil.")
            return
        }
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButton("Annuler", activity.mainExecutor) { _, _ -> onError("") }
            .build()
        prompt.authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
        })
    }
}
