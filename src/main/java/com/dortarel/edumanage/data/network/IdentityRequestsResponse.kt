/*
 * Identity requests decoded from the server, with a pending count; absent fields default.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class IdentityRequestsResponse(val pending: Int = 0, val requests: List<IdentityRequest> = emptyList())
