/*
 * Carries one report: the selected year, period, option and room, the lists they come from, a
 * threshold, a summary and tables.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to empty values.
 */
@Serializable
data class DelibReport(
    val view: String = "deliberations",
    val views: List<DelibChoice> = emptyList(),
    val year: String = "", val period: String = "", val option: String = "", val room: String = "",
    val threshold: Double = 50.0,
    val years: List<String> = emptyList(),
    val periods: List<DelibPeriod> = emptyList(),
    val options: List<String> = emptyList(),
    val rooms: List<String> = emptyList(),
    val summary: DelibSummary = DelibSummary(),
    val tables: List<DelibTable> = emptyList()
)
