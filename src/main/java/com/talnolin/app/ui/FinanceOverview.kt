/*
 * Renders a monthly finance summary card with income, expense and balance figures beside a ring
 * chart of expense categories, a colour-keyed legend of percentage shares, and an optional
 * expandable list of every expense and income category. FinanceOverview computes the slices once
 * with expenseSlices and hands the same list to ExpenseRing and the legend. Both index chartColors
 * by slice position, so a slice has the same colour in the ring and in the legend. All percentages
 * come from share. Expansion and category selection are held by the caller and flow in through
 * expanded and selectedCategory and back out through onExpand and onCategory.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnolin.app.data.FinanceCategoryTotal
import com.talnolin.app.data.FinanceMonthly
import com.talnolin.app.data.moneyText
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.min

/**
 * Six colours, matching the most slices expenseSlices can return: five explicit ones plus one
 * merged slice. This keeps colors[index] in range in the legend and the ring.
 */
@Composable
private fun chartColors(): List<Color> = listOf(
    Brand.orange,
    Brand.heroStart,
    lerp(Brand.orange, Brand.ink, 0.30f),
    lerp(Brand.orange, Brand.surface, 0.45f),
    lerp(Brand.orange, Brand.ink, 0.60f),
    Brand.muted,
)

// The five largest expense categories; everything after them is merged into one slice.
internal fun expenseSlices(stats: FinanceMonthly): List<ExpenseSlice> {
    // Only positive EXPENSE totals qualify. Ties on amount are broken by id, so equal amounts keep
    // a stable order and therefore stable colours.
    val expenseCategories = stats.categories
        .filter { it.type == "EXPENSE" && it.amount > BigDecimal.ZERO }
        .sortedWith(compareByDescending<FinanceCategoryTotal> { it.amount }.thenBy { it.id })
    // Example: amounts 50, 40, 30, 20, 10, 5, 3 give five explicit slices, 50 through 10.
    val explicit = expenseCategories.take(5).map { ExpenseSlice(it.name, it.amount) }
    // Continuing the example, the remaining 5 and 3 fold into 8. With five or fewer categories the
    // fold starts and ends at zero.
    val other = expenseCategories.drop(5).fold(BigDecimal.ZERO) { sum, item -> sum + item.amount }
    // The merged slice is appended only when something was left over, so the list never has more
    // than six entries.
    return if (other > BigDecimal.ZERO) explicit + ExpenseSlice("其他分类", other) else explicit
}

@Composable
fun FinanceOverview(
    monthly: FinanceMonthly?,
    petScoped: Boolean,
    expanded: Boolean,
    onExpand: () -> Unit,
    selectedCategory: String,
    onCategory: (String) -> Unit,
) {
    // A null month yields no slices, which hides the legend and leaves the ring as a bare track.
    val pieItems = monthly?.let(::expenseSlices) ?: emptyList()
    val colors = chartColors()
    Surface(
        shape = RoundedCornerShape(Radius.card),
        color = Brand.peach,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(Space.page),
            verticalArrangement = Arrangement.spacedBy(Space.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(if (petScoped) "所选宠物月度汇总" else "家庭月度汇总", style = Type.cardTitle)
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val ringSize = 112.dp
                // Below 330dp the ring sits centred above the figures. Otherwise it sits to their
                // left.
                val stacked = maxWidth < 330.dp
                if (stacked) {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.medium)) {
                        ExpenseRing(monthly, pieItems, Modifier.size(ringSize).align(Alignment.CenterHorizontally))
                        Column(verticalArrangement = Arrangement.spacedBy(Space.medium)) {
                            SummaryFact("收入", monthly?.income)
                            SummaryFact("支出", monthly?.expense)
                            SummaryMoney(monthly?.balance, prominent = true)
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.page),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ExpenseRing(monthly, pieItems, Modifier.size(ringSize))
                        // weight(1f) gives the figures whatever width the ring leaves.
                        // SummaryMoney measures that width to size its font.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.medium)) {
                            SummaryFact("收入", monthly?.income)
                            SummaryFact("支出", monthly?.expense)
                            SummaryMoney(monthly?.balance, prominent = true)
                        }
                    }
                }
            }

            if (pieItems.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Space.medium),
                    verticalArrangement = Arrangement.spacedBy(Space.small),
                ) {
                    pieItems.forEachIndexed { index, item ->
                        Text(
                            text = "${item.name} ${share(item.amount, monthly?.expense ?: BigDecimal.ZERO)}",
                            color = colors[index],
                            style = Type.small,
                        )
                    }
                }
            }
            PetActionButton(
                onExpand,
                Modifier.fillMaxWidth(),
                monthly != null,
            ) {
                Text(if (expanded) "收起明细" else "查看全部分类明细")
            }

            if (expanded && monthly != null) {
                Text(
                    text = "汇总按月份与宠物统计，不受明细收支/分类筛选影响",
                    color = Brand.muted,
                    style = Type.small,
                )
                // Unlike expenseSlices, this list neither merges small categories nor breaks ties
                // by id, and it covers income as well.
                listOf("EXPENSE" to "支出分类", "INCOME" to "收入分类").forEach { (type, title) ->
                    val categories = monthly.categories
                        .filter { it.type == type && it.amount > BigDecimal.ZERO }
                        .sortedByDescending { it.amount }
                    if (categories.isNotEmpty()) {
                        Text(title, style = Type.cardTitle)
                        categories.forEach { category ->
                            Surface(
                                shape = RoundedCornerShape(Radius.small),
                                color = if (selectedCategory == category.id) Brand.surface else Color.Transparent,
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onCategory(category.id) }
                                        .padding(Space.small),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(category.name, style = Type.small)
                                    // Each row's percentage uses the total for its own type, so
                                    // expense rows are divided by expense and income rows by
                                    // income.
                                    val total = if (type == "EXPENSE") monthly.expense else monthly.income
                                    Text("${moneyText(category.amount)} ${share(category.amount, total)}", style = Type.small)
                                }
                            }
                        }
                    }
                }
                // The empty message checks categories of every type, not just the two listed. It
                // shows only when no category at all has a positive amount.
                if (monthly.categories.none { it.amount > BigDecimal.ZERO }) {
                    Text("本月暂无分类收支", color = Brand.muted, style = Type.small)
                }
            }
        }
    }
}

@Composable
internal fun SummaryFact(label: String, amount: BigDecimal?) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.tiny), horizontalAlignment = Alignment.Start) {
        Text(label, style = Type.small, color = Brand.muted)
        SummaryMoney(amount)
    }
}

@Composable
internal fun SummaryMoney(amount: BigDecimal?, prominent: Boolean = false) {
    // A missing amount shows the pending-sync text instead of a number.
    val text = amount?.let(::moneyText) ?: "待同步"
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val maxFontSizeSp = if (prominent) 28f else 16f
        // Shrink the font so the amount fits the available width, but never below 12sp.
        val fittingFontSizeSp = maxWidth.value / (text.length * 0.62f * density.fontScale)
        // The 12sp floor takes priority over fitting, so a very long amount in a narrow space can
        // exceed the width.
        val fontSizeSp = min(maxFontSizeSp, fittingFontSizeSp).coerceAtLeast(12f)
        Text(
            text = text,
            style = Type.money.copy(
                fontSize = fontSizeSp.sp,
                lineHeight = (fontSizeSp + 8).sp,
            ),
            color = if (prominent) Brand.orange else Brand.ink,
        )
    }
}

@Composable
internal fun ExpenseRing(
    monthly: FinanceMonthly?,
    items: List<ExpenseSlice>,
    modifier: Modifier,
) {
    // The spoken description mirrors the ring: pending, no expense, or each slice name with its
    // share.
    val description = when {
        monthly == null -> "支出分类图，待同步"
        monthly.expense <= BigDecimal.ZERO -> "支出分类图，本月暂无支出"
        else -> "支出分类图，${items.joinToString { "${it.name} ${share(it.amount, monthly.expense)}" }}"
    }
    val colors = chartColors()
    val ringLine = Brand.line
    Box(modifier = modifier.semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Stroke width in pixels. It is used both to shrink the circle and to offset it.
            val stroke = 13.dp.toPx()
            // The stroke is centred on the arc path, so the diameter is reduced by one stroke
            // width and topLeft is shifted by half of one. This keeps the whole band inside the
            // canvas.
            val diameter = size.minDimension - stroke
            val topLeft = Offset(stroke / 2, stroke / 2)
            val ringSize = Size(diameter, diameter)
            // A full grey track is drawn first, so the slices paint over it. Any part of the
            // expense not covered by a slice stays grey.
            drawArc(
                color = ringLine,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = ringSize,
                style = Stroke(width = stroke),
            )
            // Slices are drawn only for a positive expense total, which also prevents dividing by
            // zero below.
            if (monthly != null && monthly.expense > BigDecimal.ZERO) {
                var start = -90f
                items.forEachIndexed { index, item ->
                    val sweep = (item.amount.toDouble() / monthly.expense.toDouble() * 360.0).toFloat()
                    drawArc(
                        color = colors[index],
                        startAngle = start,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = topLeft,
                        size = ringSize,
                        style = Stroke(width = stroke),
                    )
                    // Adding each sweep to the start places the slices end to end, clockwise from
                    // 12 o'clock (the -90 degree start).
                    start += sweep
                }
            }
        }
        Text(
            text = when {
                monthly == null -> "待同步"
                monthly.expense <= BigDecimal.ZERO -> "暂无支出"
                else -> "支出\n分布"
            },
            color = Brand.muted,
            textAlign = TextAlign.Center,
            style = Type.small,
        )
    }
}

internal fun share(amount: BigDecimal, total: BigDecimal): String {
    // A zero or negative total returns 0% for every amount.
    if (total <= BigDecimal.ZERO) return "0%"
    // The result is rounded half-up to one decimal place: 1 of 3 gives 33.3.
    val percent = amount.multiply(BigDecimal(100)).divide(total, 1, RoundingMode.HALF_UP)
    // stripTrailingZeros turns 25.0 into 25. toPlainString then stops 100.0 from printing as 1E+2
    // after the zeros are stripped.
    return "${percent.stripTrailingZeros().toPlainString()}%"
}
