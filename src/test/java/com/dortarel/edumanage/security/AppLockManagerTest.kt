/*
 * Tests AppLockManager over AppPreferences backed by SecureStorage. Setting a PIN keeps only a
 * hash in the preferences. A new manager over the same preferences starts locked, repeated wrong
 * PINs cause a timed lockout, and turning the lock off needs the current PIN or the unconditional
 * disable().
 */
package com.dortarel.edumanage.security

import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import com.dortarel.edumanage.platform.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    /**
     * Each test gets its own instance of this field.
     */
    private val prefs = AppPreferences(SecureStorage(ApplicationProvider.getApplicationContext()))

    @Test
    fun pinSetThenWrongAndRightPin() {
        val lock = AppLockManager(prefs)
        // A PIN with a non-digit is refused; four digits are accepted.
        assertTrue(lock.enable("12a4").isFailure)
        assertTrue(lock.enable("2468").isSuccess)
        assertTrue(lock.isEnabled)
        // Only a salted hash is kept.
        assertFalse(prefs.appLockPinHash!!.contains("2468"))

        // A new launch starts locked.
        val relaunched = AppLockManager(prefs)
        // A second manager over the same preferences finds the stored hash and starts locked.
        assertTrue(relaunched.needsUnlock.value)
        // A wrong PIN leaves the lock in place.
        assertFalse(relaunched.unlockWithPin("1357"))
        assertTrue(relaunched.needsUnlock.value)
        assertTrue(relaunched.unlockWithPin("2468"))
        assertFalse(relaunched.needsUnlock.value)
    }

    @Test
    fun fiveWrongPinsLockOutEvenTheRightOne() {
        val lock = AppLockManager(prefs)
        lock.enable("2468")
        // After five wrong PINs the right one is refused too, and the remaining lockout is between
        // 1 and 30 seconds.
        repeat(5) { assertFalse(lock.unlockWithPin("0000")) }
        assertFalse(lock.unlockWithPin("2468"))
        assertTrue(lock.lockoutRemainingSeconds() in 1..30)
    }

    @Test
    fun disablingNeedsTheCurrentPin() {
        val lock = AppLockManager(prefs)
        lock.enable("2468")
        assertFalse(lock.verify("1111"))
        // disableLock checks the PIN first, so a wrong one fails and the lock stays on.
        assertTrue(lock.disableLock("1111").isFailure)
        assertTrue(lock.verify("2468"))
        // disable() takes no PIN and also removes the stored hash.
        lock.disable()
        assertFalse(lock.isEnabled)
        assertEquals(null, prefs.appLockPinHash)
    }
}
