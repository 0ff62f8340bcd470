/*
 * Turns a per-fee content-type function into an index-based one by looking up items[index] first.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.repository.Fee

private class FeeItemContentType(
    private val contentType: (Fee) -> Any?,
    private val items: List<Fee>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? = contentType(
        items[index]
    )
}
