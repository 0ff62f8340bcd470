/*
 * Pairs a scanned member with an item; either may be null.
 */
package com.dortarel.edumanage.data.network

data class LoanDeskScan(val member: LoanDeskMember?, val item: LoanDeskItem?)
