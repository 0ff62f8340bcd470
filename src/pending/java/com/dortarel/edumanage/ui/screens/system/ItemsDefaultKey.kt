package com.dortarel.edumanage.ui.screens.system

import kotlin.jvm.internal.Lambda

// Default selector for lazy items: every item gets a null value.
object ItemsDefaultKey : Lambda<Void?>(1), (Any?) -> Void? {
    /**
     * The argument is ignored; no item gets its own value.
     */
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
