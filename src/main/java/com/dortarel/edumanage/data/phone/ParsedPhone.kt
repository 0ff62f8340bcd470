package com.dortarel.edumanage.data.phone

/** A phone number split into its country and its national (local) part. */
data class ParsedPhone(
    val country: PhoneCountry?,
    val national: String,
)
