/*
 * Models three kinds of action a loan can await, each carrying its loan, so a `when` over the
 * sealed type can cover every case.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import com.dortarel.edumanage.data.network.LoanDeskLoan

/** Pending action on a single loan. */
internal sealed interface LoanAction {
    val loan: LoanDeskLoan

    data class Renew(override val loan: LoanDeskLoan) : LoanAction
    data class Return(override val loan: LoanDeskLoan) : LoanAction
    data class Cancel(override val loan: LoanDeskLoan) : LoanAction
}
