/*
 * Drives the member part of the loan desk from shared MutableState holders passed in by the
 * caller. While memberState is null it shows a search row bound to memberQueryState, with a scan
 * button that targets ScanTarget.MEMBER. Below that it lists up to eight candidates from
 * memberResultsState, and tapping one hands every relevant state to chooseMember. Once a member is
 * set it shows MemberCard instead. That card's clear action resets the member, the item and the
 * duration together.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortarel.edumanage.data.network.LoanDeskConfig
import com.dortarel.edumanage.data.network.LoanDeskItem
import com.dortarel.edumanage.data.network.LoanDeskMember
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativePalette

private class LoanDeskMemberSection(
    private val scan: () -> Unit,
    private val memberState: MutableState<LoanDeskMember?>,
    private val memberQueryState: MutableState<String>,
    private val scanTargetState: MutableState<ScanTarget>,
    private val memberResultsState: MutableState<List<LoanDeskMember>>,
    private val configState: MutableState<LoanDeskConfig?>,
    private val dureeState: MutableState<Int?>,
    private val itemState: MutableState<LoanDeskItem?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val member = memberState.value
        // The whole section switches on this single value, so the search UI and the member card
        // are never shown at the same time.
        if (member == null) {
            val query = memberQueryState.value
            val onQueryChange = remember {
                { value: String -> memberQueryState.value = value }
            }
            val onScanMember = remember(scan) {
                {
                    startScan(
                        scan = scan,
                        scanTargetState = scanTargetState,
                        target = ScanTarget.MEMBER,
                    )
                }
            }
            ScanSearchRow(
                value = query,
                onValueChange = onQueryChange,
                label = "Nom, prénom ou n° de carte",
                onScan = onScanMember,
            )
            // Only the first eight results are rendered. A shorter list shows all of its entries,
            // and an empty list shows no rows.
            memberResultsState.value.take(8).forEach { candidate ->
                val badge: (@Composable () -> Unit)? = when {
                    // Branch order sets precedence, so only one badge is shown. An inactive member
                    // with 3 late loans shows only the inactive badge.
                    !candidate.actif -> LoanDeskScreenSingletons.inactiveBadge
                    candidate.amendeBloque -> LoanDeskScreenSingletons.blockedBadge
                    // Built per candidate because the text carries the count. For example,
                    // nbRetards = 2 gives "2 retard(s)".
                    candidate.nbRetards > 0 -> @Composable {
                        Tag(
                            "${candidate.nbRetards} retard(s)",
                            NativePalette.orange,
                        )
                    }
                    else -> null
                }
                // The title falls back to cb when fullName is blank. The subtitle drops blank
                // parts before joining, so a blank categ, a detail of "X" and nbPrets 0 give "X ·
                // 0 prêt(s)".
                NativeListRow(
                    title = candidate.fullName.ifBlank { candidate.cb },
                    subtitle = listOf(
                        candidate.categ,
                        candidate.detail,
                        "${candidate.nbPrets} prêt(s)",
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    accent = if (candidate.peutPreter) {
                        // Blue marks a candidate who can borrow (peutPreter), and pink marks one
                        // who cannot.
                        NativePalette.blue
                    } else {
                        NativePalette.pink
                    },
                    badge = badge,
                    onClick = remember(candidate) {
                        {
                            // The enclosing remember is keyed on candidate, so each row's click
                            // lambda is rebuilt when that row's candidate changes.
                            chooseMember(
                                memberState = memberState,
                                memberResultsState = memberResultsState,
                                memberQueryState = memberQueryState,
                                configState = configState,
                                dureeState = dureeState,
                                candidate = candidate,
                            )
                        }
                    },
                )
            }
        } else {
            // Clearing the member also clears the item and the duration, so neither stays set
            // without a member.
            val onClear = remember {
                {
                    memberState.value = null
                    itemState.value = null
                    dureeState.value = null
                }
            }
            MemberCard(member, onClear)
        }
    }
}
