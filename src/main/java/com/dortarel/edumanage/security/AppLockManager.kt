package com.dortarel.edumanage.security

import com.dortarel.edumanage.data.prefs.AppPreferences
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Verrou d'accès à l'application (code PIN et/ou biométrie).
 *
 * Garanties de sécurité :
 *  - Le code n'est jamais stocké en clair : uniquement un hash salé (SHA-256).
 *  - Anti force-brute : après [MAX_FAILED_ATTEMPTS] échecs consécutifs, blocage de
 *    [LOCKOUT_DURATION_MS] ; le compteur est en mémoire (se réinitialise au lancement de
 *    l'app).
 *  - Le délai de verrouillage est mesuré sur l'horloge système.
 *
 * Désactiver le verrou ou changer le code exige le code actuel.
 */
class AppLockManager(private val prefs: AppPreferences) {

    private companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        const val LOCKOUT_DURATION_MS = 30_000L   // 30 secondes de blocage
    }

    /**
     * Declared above the init block because property initializers and init blocks run in source
     * order, so the flow must exist before init writes to it.
     */
    private val _needsUnlock = MutableStateFlow(false)
    val needsUnlock: StateFlow<Boolean> = _needsUnlock.asStateFlow()

    init {
        // Au lancement, l'app démarre verrouillée si le verrou est actif.
        if (isEnabled) _needsUnlock.value = true
    }

    // --- Compteur d'échecs en mémoire (réinitialisé au lancement de l'app) -------------------
    private var failedAttempts = 0
    /**
     * Epoch milliseconds; 0 means no lockout, because any current time is at or past it.
     */
    private var lockoutUntilMs = 0L

    // --- Repli en arrière-plan ----------------------------------------------------------------
    private var backgroundedAtMs = 0L

    /** Un code a-t-il été défini ? */
    val hasPin: Boolean get() = !prefs.appLockPinHash.isNullOrBlank()

    /** La configuration est-elle utilisable (PIN défini ou biométrie activée) ? */
    val isConfigured: Boolean get() = hasPin || prefs.appLockBiometric

    /** Le verrou est-il actif (réglage ON **et** credential valide disponible) ? */
    val isEnabled: Boolean get() = prefs.appLockEnabled && isConfigured

    /** La biométrie est-elle activée ? */
    var biometricEnabled: Boolean
        get() = prefs.appLockBiometric && isEnabled
        set(value) { prefs.appLockBiometric = value && isEnabled }

    /** Biométrie activée sans aucun PIN. */
    val biometricOnly: Boolean get() = isEnabled && biometricEnabled && !hasPin

    /** Délai de verrouillage configuré, en minutes (0 = immédiat). */
    fun getLockDelayMinutes(): Int = prefs.appLockDelayMinutes

    fun setLockDelay(minutes: Int) {
        // Clamped to 0..1440 minutes, at most one day; for example, 2000 becomes 1440 and -5
        // becomes 0.
        prefs.appLockDelayMinutes = minutes.coerceIn(0, 24 * 60)
    }

    // --- Cycle arrière-plan / avant-plan ------------------------------------------------------

    /** Appelé quand l'app passe en arrière-plan : mémorise l'instant si un délai est défini. */
    fun onAppBackgrounded() {
        if (!isEnabled) return
        if (prefs.appLockDelayMinutes <= 0) {
            _needsUnlock.value = true            // délai 0 = verrou immédiat
            return
        }
        // Only the first backgrounding since the last foregrounding is kept, so repeated calls do
        // not push back the deadline.
        if (backgroundedAtMs == 0L) backgroundedAtMs = nowMs()
    }

    /** Appelé quand l'app revient au premier plan : verrouille si le délai est dépassé.
     *  Réinitialise toujours l'instant de mise en arrière-plan. */
    fun onAppForegrounded() {
        val backgrounded = backgroundedAtMs
        // Cleared before the early return, so a stale instant never carries over to a later cycle.
        backgroundedAtMs = 0L
        // Sans passage en arrière-plan mémorisé, rien à faire.
        if (!isEnabled || backgrounded == 0L) return
        // A delay of 5 minutes gives 300000 ms, so returning exactly 300000 ms later locks. A
        // delay of 0 never reaches here because onAppBackgrounded locked already and left the
        // instant at 0.
        if (nowMs() - backgrounded >= prefs.appLockDelayMinutes * 60_000L) _needsUnlock.value = true
    }

    // --- Déverrouillage -----------------------------------------------------------------------

    /** Vérifie le code saisi. @return `true` si déverrouillé. */
    fun unlockWithPin(pin: String): Boolean {
        // During a lockout, the PIN is not even hashed and the attempt is not counted.
        if (!canAttemptUnlock()) return false
        // A missing hash or salt fails without counting as a failed attempt.
        val stored = prefs.appLockPinHash ?: return false
        val salt = prefs.appLockPinSalt ?: return false
        if (hashPin(pin, salt) == stored) {
            failedAttempts = 0
            lockoutUntilMs = 0L
            _needsUnlock.value = false
            return true
        }
        // Reaching 5 failures sets a lockout of 30000 ms from now and restarts the count. Five
        // more wrong codes are then possible after it expires.
        failedAttempts++
        if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            lockoutUntilMs = nowMs() + LOCKOUT_DURATION_MS
            failedAttempts = 0
        }
        return false
    }

    /** Déverrouillage par biométrie réussi. */
    fun unlockWithBiometric() {
        failedAttempts = 0
        lockoutUntilMs = 0L
        _needsUnlock.value = false
    }

    // --- Activation / gestion du code ---------------------------------------------------------

    fun enable(pin: String): Result<Unit> = enableLock(pin)

    fun verify(pin: String): Boolean = verifyPin(pin)

    @JvmName("changeBiometricEnabled")
    fun setBiometricEnabled(enabled: Boolean) { biometricEnabled = enabled }

    /** Active le verrou PIN avec un code neuf. */
    fun enableLock(pin: String): Result<Unit> {
        if (pin.length !in 4..8 || pin.any { !it.isDigit() }) {
            return Result.failure(IllegalArgumentException("Le code doit contenir 4 à 8 chiffres."))
        }
        // An existing salt is reused, so changing the PIN keeps the salt. A new salt is 16 random
        // bytes written as 32 hex characters.
        val salt = prefs.appLockPinSalt
            ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }.also { prefs.appLockPinSalt = it }
        prefs.appLockPinHash = hashPin(pin, salt)
        prefs.appLockEnabled = true
        failedAttempts = 0
        lockoutUntilMs = 0L
        _needsUnlock.value = false
        return Result.success(Unit)
    }

    /** Active le verrou biométrique SANS code PIN. Aucun hash PIN n'est stocké ; le verrou
     *  pourra ensuite être désactivé sans code. */
    fun enableBiometricLock(): Result<Unit> {
        prefs.appLockBiometric = true
        prefs.appLockEnabled = true
        failedAttempts = 0
        lockoutUntilMs = 0L
        _needsUnlock.value = false
        return Result.success(Unit)
    }

    /** Désactive le verrou (demande le code actuel s'il existe). */
    fun disableLock(currentPin: String): Result<Unit> {
        // With biometrics only and no PIN, any currentPin value is accepted.
        if (hasPin && !verifyPin(currentPin))
            return Result.failure(IllegalArgumentException("Code incorrect."))
        disable()
        return Result.success(Unit)
    }

    /** Désactive le verrou sans redemander le code (l'appelant l'a déjà vérifié par [verify]). */
    fun disable() {
        prefs.appLockEnabled = false
        prefs.appLockPinHash = null
        prefs.appLockPinSalt = null
        prefs.appLockBiometric = false
        failedAttempts = 0
        lockoutUntilMs = 0L
        _needsUnlock.value = false
    }

    /** Change le code (demande l'ancien). */
    fun changePin(currentPin: String, newPin: String): Result<Unit> {
        if (!verifyPin(currentPin)) return Result.failure(IllegalArgumentException("Ancien code incorrect."))
        return enableLock(newPin)
    }

    // --- État anti force-brute ----------------------------------------------------------------

    /** Les tentatives sont-elles permises (pas de blocage en cours) ? */
    fun canAttemptUnlock(): Boolean = !isEnabled || nowMs() >= lockoutUntilMs

    /** Secondes restantes de blocage (0 si aucun). */
    fun lockoutRemainingSeconds(): Int =
        ((lockoutUntilMs - nowMs()).coerceAtLeast(0L) / 1000L).toInt()

    // --- Internes -----------------------------------------------------------------------------

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * Unlike unlockWithPin, this never changes the failure counter or the lockout.
     */
    private fun verifyPin(pin: String): Boolean {
        val stored = prefs.appLockPinHash ?: return false
        val salt = prefs.appLockPinSalt ?: return false
        return hashPin(pin, salt) == stored
    }
}
