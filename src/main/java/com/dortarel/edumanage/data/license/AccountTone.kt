/*
 * Visual tone of an AccountSituation, one picked per case.
 */
package com.dortarel.edumanage.data.license

enum class AccountTone { PAUSE, DUE, OFF, STOP }
