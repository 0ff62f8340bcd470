/*
 * Turns a per-member key function into an index-based key by resolving the index against the
 * captured list.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.LibraryMember

class MembersItemKey(
    private val key: Function1<LibraryMember, Any>,
    private val items: List<LibraryMember>
) : Function1<Int, Any> {

    override fun invoke(p1: Int): Any = key.invoke(items[p1])

}
