/*
 * Enumerates the evaluator shell's destinations: Home sits at depth 0 and every other destination
 * at depth 1.
 */
package com.dortarel.edumanage.ui.screens.evaluator

/** Destinations of the evaluator shell, with their navigation depth. */
internal enum class AdminNav(val depth: Int) {
    Home(0), Approvals(1), Teams(1), Accounts(1), Links(1), Oversight(1), Journal(1),
}
