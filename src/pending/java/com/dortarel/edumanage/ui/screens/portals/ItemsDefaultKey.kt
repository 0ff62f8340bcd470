/*
 * Key selector that returns null for every item, whatever is passed in.
 */
package com.dortarel.edumanage.ui.screens.portals

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
