package com.dortarel.edumanage.ui.nav

import androidx.compose.runtime.MutableState

// A MutableState that mirrors every write into the ScreenMemory store, so the
// value lives for the whole app session rather than with the composition.
internal class RememberedState<T>(
    private val inner: androidx.compose.runtime.MutableState<T>,
    private val key: String,
) : androidx.compose.runtime.MutableState<T> {
    override var value: T
        get() = inner.value
        set(v) {
            inner.value = v
            ScreenMemory.put(key, v)
        }

    override fun component1(): T = inner.component1()

    override fun component2(): (T) -> Unit = { v -> value = v }
}
