/*
 * Index-based adapter for a per-method content-type function, resolving items[index] before it
 * delegates.
 */
package com.dortarel.edumanage.ui.screens

private class MethodItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? = contentType(
        items[index]
    )
}
