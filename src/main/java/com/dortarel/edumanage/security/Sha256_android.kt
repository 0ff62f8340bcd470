package com.dortarel.edumanage.security

import java.security.MessageDigest

/** SHA-256 → hex minuscule (java.security, dispo JVM/Android). */
fun sha256Hex(input: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(input.encodeToByteArray())
        .joinToString("") { "%02x".format(it) }
