/*
 * Pairs an expense name with an amount held as a BigDecimal.
 */
package com.talnolin.app.ui

import java.math.BigDecimal

data class ExpenseSlice(val name: String, val amount: BigDecimal)
