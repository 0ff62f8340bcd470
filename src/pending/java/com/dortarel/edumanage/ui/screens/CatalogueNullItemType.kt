/*
 * Content-type function that returns null for any book it is given.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.LibraryBook

class CatalogueNullItemType() : Function1<LibraryBook, Nothing?> {

    override fun invoke(p1: LibraryBook): Nothing? = null

}
