package com.dortarel.edumanage.security

/**
 * Hash d'un code d'accès avec sel : sha256Hex("$salt::$pin").
 */
fun hashPin(pin: String, salt: String): String = sha256Hex("$salt::$pin")
