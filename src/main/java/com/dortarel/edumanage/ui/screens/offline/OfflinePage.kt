/*
 * Closed set of offline destinations, so an exhaustive when needs no else; ClassList and Card
 * require their string, while Cashier and Situation default it to null.
 */
package com.dortarel.edumanage.ui.screens.offline

private sealed interface OfflinePage {
    data object Hub : OfflinePage
    data class ClassList(val classe: String) : OfflinePage
    data class Cashier(val matricule: String? = null) : OfflinePage
    data object Students : OfflinePage
    data object Journal : OfflinePage
    data object Summary : OfflinePage
    data object Late : OfflinePage
    data class Situation(val matricule: String? = null) : OfflinePage
    data class Card(val matricule: String) : OfflinePage
}
