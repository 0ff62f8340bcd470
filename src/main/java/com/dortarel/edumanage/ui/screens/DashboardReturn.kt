/*
 * Process-wide singleton holding dashboard tab state in mutable fields, which screens read and
 * write directly and clear together through reset.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.DashRequest
import com.dortarel.edumanage.data.network.DashboardResponse
import com.dortarel.edumanage.data.network.MenuNode

/**
 * Mémoire de l'onglet Tableaux de bord, survivant à sa recréation.
 */
object DashboardReturn {
    var menuOpen = false
    var request: DashRequest? = null
    var history: List<DashRequest> = emptyList()
    var menu: List<MenuNode>? = null
    var baseUrl = ""
    var data: DashboardResponse? = null
    var dataKey = ""
    var dashScroll = 0
    val expandedMenu = mutableMapOf<String, Boolean>()
    var menuScroll = 0
    var probed = false

    /**
     * Restores every field to its initial value; expandedMenu is a val, so it is emptied in place
     * rather than replaced.
     */
    fun reset() {
        menu = null; baseUrl = ""; data = null; dataKey = ""; dashScroll = 0; probed = false; menuOpen = false
        request = null; history = emptyList(); expandedMenu.clear(); menuScroll = 0
    }
}
