// Stands in for the backend's pet finances: system and family categories, expense and income
// records by month, and the monthly and yearly statistics computed from them.
package com.talnolin.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

/** A category with no family is a system one, shared by all and never changed. */
internal class FinanceCategory(val id: String, val familyId: String?, var name: String, var icon: String, val type: String) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("icon", icon)
        .put("type", type)
        .put("isSystem", familyId == null)
}

internal class FinanceRecord(val id: String, val familyId: String, val creatorId: String) {
    var type = "EXPENSE"
    var categoryId = ""
    var amount: BigDecimal = BigDecimal.ZERO
    var transactionDate: OffsetDateTime = now()
    var petId: String? = null
    var description: String? = null
}

private val systemCategories = listOf(
    Triple("EXPENSE", "食品", "food"), Triple("EXPENSE", "医疗", "medical"), Triple("EXPENSE", "用品", "supplies"),
    Triple("EXPENSE", "美容", "grooming"), Triple("EXPENSE", "保险", "insurance"), Triple("EXPENSE", "其他", "other"),
    Triple("INCOME", "补贴", "allowance"), Triple("INCOME", "其他收入", "other"),
)

private fun BackendServer.categoriesOf(family: Family): List<FinanceCategory> {
    if (financeCategories.values.none { it.familyId == null }) {
        systemCategories.forEachIndexed { index, (type, name, icon) ->
            financeCategories["sys${index + 1}"] = FinanceCategory("sys${index + 1}", null, name, icon, type)
        }
    }
    return financeCategories.values.filter { it.familyId == null || it.familyId == family.id }
}

private fun BackendServer.recordJson(record: FinanceRecord): JSONObject = JSONObject()
    .put("id", record.id)
    .put("type", record.type)
    .put("amount", money(record.amount))
    .put("description", record.description ?: JSONObject.NULL)
    .put("transactionDate", record.transactionDate.iso())
    .put("petId", record.petId ?: JSONObject.NULL)
    .put("petName", record.petId?.let { pets[it]?.name } ?: JSONObject.NULL)
    .put("category", financeCategories[record.categoryId]?.json() ?: JSONObject())

private fun BackendServer.applyRecord(record: FinanceRecord, body: JSONObject, family: Family) {
    val type = body.text("type").takeIf { it in setOf("EXPENSE", "INCOME") } ?: invalid("请选择收支类型")
    val category = categoriesOf(family).firstOrNull { it.id == body.text("categoryId") && it.type == type } ?: invalid("请选择对应的收支分类")
    val amount = body.decimalOrNull("amount")
    if (amount == null || amount <= BigDecimal.ZERO || amount.scale() > 2 || amount > BigDecimal("99999999.99")) invalid("金额须大于0，最多两位小数")
    val description = body.textOrNull("description")
    if ((description?.length ?: 0) > 200) invalid("备注最多200个字符")
    record.type = type
    record.categoryId = category.id
    record.amount = amount
    record.transactionDate = body.timeOrNull("transactionDate") ?: invalid("请输入有效日期")
    record.petId = petIn(family, body.textOrNull("petId"))?.id
    record.description = description
}

private fun Call.month(): YearMonth =
    runCatching { YearMonth.parse(query["month"].orEmpty()) }.getOrElse { invalid("请选择月份") }

private fun BackendServer.category(call: Call): FinanceCategory {
    val category = financeCategories[call.param("id")]?.takeIf { it.familyId == null || it.familyId == family(call).id } ?: missing("分类不存在或已被删除")
    if (category.familyId == null) invalid("系统分类不能修改")
    return category
}

private fun checkName(name: String, type: String, others: List<FinanceCategory>) {
    if (name.isEmpty() || name.length > 20) invalid("分类名称为1～20个字符")
    if (others.any { it.type == type && it.name == name }) fail(409, 40900, "分类名称已存在")
}

internal fun BackendServer.financeRoutes() {
    route("GET", "/finance/categories") { call ->
        val type = call.query["type"].orEmpty()
        JSONArray(categoriesOf(family(call)).filter { type.isEmpty() || it.type == type }.map { it.json() })
    }

    route("POST", "/finance/categories") { call ->
        val family = writableFamily(call)
        val type = call.body.text("type").takeIf { it in setOf("EXPENSE", "INCOME") } ?: invalid("请选择收支类型")
        val name = call.body.text("name")
        checkName(name, type, categoriesOf(family))
        val category = FinanceCategory(newId("c"), family.id, name, call.body.text("icon"), type)
        financeCategories[category.id] = category
        category.json()
    }

    route("PATCH", "/finance/categories/{id}") { call ->
        val family = writableFamily(call)
        val category = category(call)
        val name = call.body.text("name")
        checkName(name, category.type, categoriesOf(family).filter { it != category })
        category.name = name
        category.icon = call.body.text("icon")
        category.json()
    }

    route("DELETE", "/finance/categories/{id}") { call ->
        writableFamily(call)
        val category = category(call)
        if (financeRecords.values.any { it.categoryId == category.id }) invalid("该分类下还有记录，无法删除")
        financeCategories.remove(category.id)
        null
    }

    route("GET", "/finance/records") { call ->
        val month = call.month()
        val items = financeRecords.values.reversed().filter {
            it.familyId == family(call).id && YearMonth.from(it.transactionDate.atZoneSameInstant(ZONE)) == month &&
                (call.query["petId"].isNullOrEmpty() || it.petId == call.query["petId"]) &&
                (call.query["type"].isNullOrEmpty() || it.type == call.query["type"]) &&
                (call.query["categoryId"].isNullOrEmpty() || it.categoryId == call.query["categoryId"])
        }.sortedByDescending { it.transactionDate }
        call.paged(items, call.pageSize(20)) { recordJson(it) }
    }

    route("GET", "/finance/records/{id}") { call ->
        recordJson(financeRecords[call.param("id")]?.takeIf { it.familyId == family(call).id } ?: missing("记录不存在或已被删除"))
    }

    route("POST", "/finance/records") { call ->
        val family = writableFamily(call)
        val record = FinanceRecord(newId("m"), family.id, call.user.id)
        applyRecord(record, call.body, family)
        financeRecords[record.id] = record
        recordActivity(family, call.user, "FINANCE", "CREATE", record.id, record.petId, "记了一笔${if (record.type == "EXPENSE") "支出" else "收入"}：${money(record.amount)}")
        recordJson(record)
    }

    route("PATCH", "/finance/records/{id}") { call ->
        val family = writableFamily(call)
        val record = financeRecords[call.param("id")]?.takeIf { it.familyId == family.id } ?: missing("记录不存在或已被删除")
        applyRecord(record, call.body, family)
        recordActivity(family, call.user, "FINANCE", "UPDATE", record.id, record.petId, "修改了一笔记账")
        recordJson(record)
    }

    route("DELETE", "/finance/records/{id}") { call ->
        val family = writableFamily(call)
        val record = financeRecords[call.param("id")]?.takeIf { it.familyId == family.id } ?: missing("记录不存在或已被删除")
        financeRecords.remove(record.id)
        recordActivity(family, call.user, "FINANCE", "DELETE", record.id, record.petId, "删除了一笔记账")
        null
    }

    route("GET", "/finance/statistics/monthly") { call ->
        val month = call.month()
        val petId = call.query["petId"].orEmpty()
        val items = financeRecords.values.reversed().filter {
            it.familyId == family(call).id && YearMonth.from(it.transactionDate.atZoneSameInstant(ZONE)) == month && (petId.isEmpty() || it.petId == petId)
        }
        val totals = items.groupBy { it.type }.mapValues { (_, list) -> list.sumOf { it.amount } }
        // Each category's percent is its share of its own type's total.
        val categories = items.groupBy { it.categoryId }.map { (id, list) ->
            val category = financeCategories[id]
            val amount = list.sumOf { it.amount }
            val total = totals.getValue(list.first().type)
            JSONObject()
                .put("categoryId", id)
                .put("name", category?.name.orEmpty())
                .put("icon", category?.icon.orEmpty())
                .put("type", list.first().type)
                .put("amount", money(amount))
                .put("percent", money(amount.multiply(BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP)))
                .put("count", list.size)
                .let { it to amount }
        }.sortedByDescending { it.second }.map { it.first }
        JSONObject()
            .put("month", month.toString())
            .put("totalExpense", money(totals["EXPENSE"] ?: BigDecimal.ZERO))
            .put("totalIncome", money(totals["INCOME"] ?: BigDecimal.ZERO))
            .put("categories", JSONArray(categories))
    }

    route("GET", "/finance/statistics/yearly") { call ->
        val year = call.query["year"]?.toIntOrNull() ?: invalid("请选择年份")
        val items = financeRecords.values.filter { it.familyId == family(call).id && it.transactionDate.atZoneSameInstant(ZONE).year == year }
        fun sum(list: List<FinanceRecord>, type: String) = money(list.filter { it.type == type }.sumOf { it.amount })
        val months = (1..12).map { number ->
            val list = items.filter { it.transactionDate.atZoneSameInstant(ZONE).monthValue == number }
            JSONObject()
                .put("month", YearMonth.of(year, number).toString())
                .put("expense", sum(list, "EXPENSE"))
                .put("income", sum(list, "INCOME"))
                .put("count", list.size)
        }
        JSONObject()
            .put("year", year)
            .put("totalExpense", sum(items, "EXPENSE"))
            .put("totalIncome", sum(items, "INCOME"))
            .put("months", JSONArray(months))
    }
}
