@file:JvmName("StructureFormKt")

package com.dortarel.edumanage.data.complexe

/** Modules activables d'une structure (code, libellé). */
val STRUCTURE_MODULES: List<Pair<String, String>> = listOf(
    "maternelle" to "Section Maternelle",
    "primaire" to "Section Primaire",
    "secondaire" to "Section Secondaire",
    "evaluations" to "Évaluations & Résultats",
    "bulletins" to "Bulletins",
    "comptabilite" to "Comptabilité",
    "discipline" to "Discipline",
    "ressources" to "Ressources pédagogiques",
    "cartes" to "Cartes d'identité",
)
