package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * No caller reads a member of it yet, so it declares none; the clients' Json ignores unknown keys.
 */
@Serializable
class PortalCategory
