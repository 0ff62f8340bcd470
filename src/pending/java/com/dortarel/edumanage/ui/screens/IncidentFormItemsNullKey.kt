/*
 * A key function that ignores its argument and always returns null.
 */
package com.dortarel.edumanage.ui.screens

private class IncidentFormItemsNullKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
