/*
 * Renders one evaluation period: a hero summary, the period's bilan when the response holds one
 * under the period code, insights, a row of filter chips and the filtered, sorted course list. The
 * caller owns the filter state, which holds "all", "weak", "good" or "none". Tapping a chip writes
 * that key, and recomposition then refilters the list. A course is weak below 50 percent and
 * passed at 50 or above.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.PortalEvalPeriode
import com.dortarel.edumanage.data.network.PortalEvaluationsResponse
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice

@Composable
internal fun PeriodTabsContent(period: PortalEvalPeriode, pct: Double?, prev: Double?, scores: List<CourseScore>, response: PortalEvaluationsResponse, filter: MutableState<String>) {
    // Holds only courses that have a percentage, so the chip counts below can assert pct is
    // non-null.
    val scored = scores.filter { it.pct != null }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Passes the number of graded courses (non-null cote) and the total, so 7 graded out of 9
        // gives 7 and 9.
        PeriodHero(period.nom.trim(), pct, prev, scores.count { it.cote != null }, scores.size)
        response.bilans[period.code]?.let { PeriodBilan(it, pct) }
        // Insights need at least two scored courses to compare.
        if (scored.size >= 2) Insights(scored)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("all" to "Tous les cours", "weak" to "À travailler", "good" to "Réussis", "none" to "Pas encore notés").forEach { (key, label) ->
                val count = when (key) { "weak" -> scored.count { it.pct!! < 50.0 }; "good" -> scored.count { it.pct!! >= 50.0 }; "none" -> scores.count { it.cote == null }; else -> scores.size }
                // A chip is hidden when its count is zero, but "all" always shows.
                if (key == "all" || count > 0) FilterChip(selected = filter.value == key, onClick = { filter.value = key }, label = { FilterLabel(label, count) })
            }
        }
        // Courses without a percentage never count as weak or passed
        val filtered = scores.filter { when (filter.value) { "weak" -> (it.pct ?: 100.0) < 50.0; "good" -> (it.pct ?: -1.0) >= 50.0; "none" -> it.cote == null; else -> true } }.sortedWith(courseScoreComparator())
        // The card below still renders, empty, under this notice.
        if (filtered.isEmpty()) NativeNotice("Aucun cours dans ce filtre.")
        NativeCard(pad = PaddingValues(14.dp, 6.dp)) { CourseList(filtered) }
    }
}
