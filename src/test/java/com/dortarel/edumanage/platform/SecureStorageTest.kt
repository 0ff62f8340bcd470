/*
 * Checks that SecureStorage writes values into the "edumanage_secure" preferences encrypted, with
 * a "v1:" prefix. Each value is tied to the key it was stored under, and plain values already in
 * the file are upgraded when read.
 */
package com.dortarel.edumanage.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    companion object {
        /**
         * Installed once before any SecureStorage is built.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    @Test
    fun valuesAreStoredEncryptedAndBoundToTheirKey() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val storage = SecureStorage(context)
        storage.put("jwt_token", "secret-token")
        assertEquals("secret-token", storage.get("jwt_token"))

        // Reads the same preference file directly, bypassing encryption.
        val raw = context.getSharedPreferences("edumanage_secure", Context.MODE_PRIVATE)
        val stored = raw.getString("jwt_token", null)!!
        assertTrue(stored.startsWith("v1:"))
        assertFalse(stored.contains("secret-token"))

        // The key is authenticated data: the same ciphertext under another key does not decrypt.
        raw.edit().putString("refresh_token", stored).commit()
        // A ciphertext copied under another key reads as null rather than throwing.
        assertNull(storage.get("refresh_token"))

        // A value left in clear by an older version is read back and re-encrypted.
        raw.edit().putString("user_role", "teacher").commit()
        // A plain value is returned as is, and the read rewrites it in encrypted form.
        assertEquals("teacher", storage.get("user_role"))
        assertTrue(raw.getString("user_role", null)!!.startsWith("v1:"))
    }
}
