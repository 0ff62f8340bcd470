/*
 * Lists the four license states: active, expired, invalid and unverified.
 */
package com.dortarel.edumanage.data.license

enum class LicenseStatus { ACTIVE, EXPIRED, INVALID, UNVERIFIED }
