/*
 * Turns a per-fee key function into an index-based one by resolving items[index] first.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.repository.Fee

private class FeeItemKey(
    private val key: (Fee) -> Any?,
    private val items: List<Fee>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? = key(
        items[index]
    )
}
