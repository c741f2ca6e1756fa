/*
 * Carries a repeat rule's frequency, interval and chosen weekdays together.
 */
package com.talnolin.app.ui

data class RepeatRuleEdit(val frequency: String, val interval: Int, val weekdays: Set<Int>)
