/*
 * Turns a month's expense and income totals into a toned headline and detail message. Amounts are
 * formatted with the Chinese locale's grouping, and an optional top category is appended to the
 * detail.
 */
@file:JvmName("FinanceInsightKt")

package com.talnolin.app.data

import java.util.Locale

private fun yuan(value: Double): String =
    String.format(Locale.CHINA, "¥%,.2f", value)

/** Summarises the month's expense and income; non-finite amounts count as zero. */
fun financeInsight(monthExpense: Double, monthIncome: Double, topExpenseCategory: String = ""): FinanceInsight {
    val expense = if (monthExpense.isNaN() || monthExpense.isInfinite()) 0.0 else monthExpense
    val income = if (monthIncome.isNaN() || monthIncome.isInfinite()) 0.0 else monthIncome
    val balance = income - expense
    val top = topExpenseCategory.trim().takeIf { it.isNotEmpty() }
    val topPhrase = top?.let { "，主要花在「$it」" }.orEmpty()
    // Branch order matters. If both totals are 0, the entry is a welcome. With expense 300 and
    // income 0, the third branch applies. With expense 500 and income 200, the balance is -300,
    // giving a warn.
    return when {
        expense <= 0 && income <= 0 -> FinanceInsight("welcome", "还没有账本记录", "记下第一笔花费，慢慢看清养宠开销。")
        income > 0 && balance >= 0 -> FinanceInsight("info", "本月结余 ${yuan(balance)}", "收入覆盖了支出$topPhrase，账目很清爽。")
        expense > 0 && income <= 0 -> FinanceInsight("info", "本月支出 ${yuan(expense)}", "还没有收入记录$topPhrase，可按需补一笔。")
        else -> FinanceInsight("warn", "本月支出 ${yuan(expense)}，结余 ${yuan(balance)}", "支出高于收入$topPhrase，留意一下大额花费。")
    }
}
