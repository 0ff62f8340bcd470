package com.dortarel.edumanage.ui.screens

// Default content type for payment method items: none.
private object MethodNullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument; every item maps to the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
