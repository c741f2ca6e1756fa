/*
 * Renders one tappable category row of a monthly finance summary: the category name, its share of
 * the month's total, the amount and a progress bar. The type string picks the denominator. Only
 * "EXPENSE" selects stats.expense; any other value, including unexpected strings, falls back to
 * stats.income. That choice applies to the share text, the bar fill and the bar colour alike.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talnolin.app.data.FinanceCategoryTotal
import com.talnolin.app.data.FinanceMonthly

@Composable
internal fun CategoryItemContent(
    stats: FinanceMonthly,
    type: String,
    row: FinanceCategoryTotal,
    onCategory: (String) -> Unit
) {
    // Tapping anywhere in the padded column reports row.id through onCategory, and the caller
    // decides what a selection means.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCategory(row.id) }
            .padding(Space.small),
        verticalArrangement = Arrangement.spacedBy(Space.tiny)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the name all leftover width, so a long name is squeezed instead of
            // the share text.
            Text(row.name, modifier = Modifier.weight(1f), style = Type.body)
            Spacer(Modifier.width(Space.small))
            // share receives the same amount and denominator as the bar below, keeping text and
            // bar consistent.
            Text(
                share(row.amount, if (type == "EXPENSE") stats.expense else stats.income),
                color = Brand.muted,
                style = Type.small
            )
        }
        SummaryMoney(row.amount)
        // Example: amount 30 of expense 120 gives 0.25. With a zero total and a positive amount,
        // the bar shows full; with both zero (0/0 is NaN) it shows empty.
        LinearProgressIndicator(
            // Share of the month's total for this type, clamped to 0..1
            progress = {
                (row.amount.toFloat() / (if (type == "EXPENSE") stats.expense else stats.income).toFloat())
                    .let { if (it.isNaN()) 0f else it }
                    .coerceIn(0f, 1f)
            },
            modifier = Modifier.fillMaxWidth().height(4.dp),
            color = if (type == "EXPENSE") Brand.orange else Brand.green,
            trackColor = Brand.line
        )
    }
}
