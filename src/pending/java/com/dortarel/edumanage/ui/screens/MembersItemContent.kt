/*
 * Renders the member at an index of the captured list. Selecting that member clears the shared
 * profile and stores the member's id as selected.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.LibraryMember
import com.dortarel.edumanage.data.network.LibraryMemberProfile

/**
 * Internal helper view: one member row.
 */
class MembersItemContent(
    private val items: List<LibraryMember>,
    private val profile: MutableState<LibraryMemberProfile?>,
    private val selectedMemberId: MutableState<Int?>
) {

    @Composable
    fun invoke(p1: LazyItemScope, p2: Int) {
        val member = items[p2]
        MemberRow(
            member,
            {
                // The profile is reset to null together with storing the new id, so the previous
                // member's profile is not kept for the new selection.
                profile.value = null
                selectedMemberId.value = member.idEmpr
            }
        )
    }
}
