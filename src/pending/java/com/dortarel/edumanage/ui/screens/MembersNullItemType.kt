/*
 * Content-type function that returns null for any member it is given.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.LibraryMember

class MembersNullItemType() : Function1<LibraryMember, Nothing?> {

    override fun invoke(p1: LibraryMember): Nothing? = null

}
