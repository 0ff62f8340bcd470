/*
 * Three closed destinations; Structure and Section carry the ids they need.
 */
package com.dortarel.edumanage.ui.screens.complexe

/**
 * Destinations de navigation intra-écran.
 */
sealed class ComplexeNav {
    data object List : ComplexeNav()
    data class Structure(val id: Int) : ComplexeNav()
    /**
     * A section also carries its parent structure's id.
     */
    data class Section(val id: Int, val structureId: Int) : ComplexeNav()
}
