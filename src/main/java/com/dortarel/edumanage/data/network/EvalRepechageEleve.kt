/*
 * One student row with identity fields, two counts and a suggere flag, all non-null.
 */
package com.dortarel.edumanage.data.network

data class EvalRepechageEleve(
    val idinscription: Int,
    val matricule:     String,
    val nom:           String,
    val sexe:          String,
    val nbConvoques:   Int,
    val nbResultats:   Int,
    val suggere:       Boolean
)
