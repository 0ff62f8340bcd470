/*
 * Persists string preferences encrypted under a single Keystore AES key that is looked up or
 * created on first use. put lets the cipher pick a fresh IV and stores it in front of the
 * ciphertext. get splits the IV off again before decrypting. Both bind the preference key as
 * associated data, so they must use the same key string.
 */
package com.dortarel.edumanage.platform

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stockage clé/valeur chiffré en AES-GCM avec une clé de l'Android Keystore.
 * La clé de préférence sert de données associées; la valeur stockée est
 * "v1:" suivi de l'IV et du texte chiffré en Base64.
 */
class SecureStorage(context: Context) : PreferenceStorage {
    private val prefs = context.getSharedPreferences("edumanage_secure", Context.MODE_PRIVATE)
    private val alias = "edumanage.preferences.v1"

    /**
     * Lazy, so the Keystore is opened only on the first put or get. An existing key under the
     * alias is reused, so values written by earlier runs stay readable.
     */
    private val secretKey: SecretKey by lazy {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = ks.getKey(alias, null) as? SecretKey
        if (existing != null) return@lazy existing
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        generator.generateKey()
    }

    override fun put(key: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // Because the preference key is authenticated, a payload copied under another key fails
        // the tag check, and get then returns null.
        cipher.updateAAD(key.toByteArray())
        val encrypted = cipher.doFinal(value.toByteArray())
        // No IV length is recorded, so get assumes the 12-byte IV that GCM uses by default.
        val payload = cipher.iv + encrypted
        prefs.edit().putString(key, "v1:" + Base64.encodeToString(payload, Base64.NO_WRAP)).apply()
    }

    override fun get(key: String): String? {
        val stored = prefs.getString(key, null) ?: return null
        // Une ancienne valeur en clair est rechiffrée puis renvoyée telle quelle.
        if (!stored.startsWith("v1:")) {
            put(key, stored)
            return stored
        }
        // Bad Base64, a payload shorter than 12 bytes, a lost key or tampered data all end here as
        // null instead of an exception.
        return runCatching {
            val payload = Base64.decode(stored.removePrefix("v1:"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the tag length in bits, and bytes 0 to 11 are the IV written by put.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, payload.copyOfRange(0, 12)))
            cipher.updateAAD(key.toByteArray())
            String(cipher.doFinal(payload.copyOfRange(12, payload.size)))
        }.getOrNull()
    }

    override fun remove(key: String) {
        // Only the stored entry is deleted; the Keystore key stays for other entries.
        prefs.edit().remove(key).apply()
    }
}
