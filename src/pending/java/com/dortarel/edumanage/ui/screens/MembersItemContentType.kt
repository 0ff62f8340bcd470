/*
 * Adapts a per-member content-type function to an index-based one by first looking up the member
 * at that index in the captured list.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.LibraryMember

class MembersItemContentType(
    private val contentType: Function1<LibraryMember, Any?>,
    private val items: List<LibraryMember>
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])

}
