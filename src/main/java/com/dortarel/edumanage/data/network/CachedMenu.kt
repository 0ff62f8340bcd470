package com.dortarel.edumanage.data.network

/** Menu + indicateur de fraîcheur. */
data class CachedMenu(
    val menu: MenuResponse?,
    val fresh: Boolean
)
