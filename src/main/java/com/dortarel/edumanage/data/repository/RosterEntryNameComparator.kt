/*
 * Sorts RosterEntry items ascending by fullName; non-RosterEntry arguments throw
 * ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class RosterEntryNameComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as RosterEntry).fullName, (b as RosterEntry).fullName)
            }
}
