package com.dortarel.edumanage.ui.screens

// Default content type for fee items: none.
private object FeeNullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument; every item maps to the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
