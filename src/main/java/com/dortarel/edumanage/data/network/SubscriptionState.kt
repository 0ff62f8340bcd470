/*
 * Carries subscription status as a serializable model holding a license, optional platform
 * sections, a billing path and an online flag.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input take those defaults.
 */
@Serializable
data class SubscriptionState(
    val license: SubLicense = SubLicense(),
    val android: SubAndroid? = null,
    @SerialName("mobile_app") val mobileApp: SubMobileApp? = null,
    @SerialName("billing_path") val billingPath: String = "facturationLicence.php",
    val online: Boolean = false,
)
