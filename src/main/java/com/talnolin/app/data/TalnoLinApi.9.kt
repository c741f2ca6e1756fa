package com.talnolin.app.data

import com.talnolin.app.auth.FusionAuthBackend
import org.json.JSONArray
import org.json.JSONObject

class TalnoLinApi : FusionAuthBackend {

    companion object {
        // Runs the block while holding the shared token-refresh lock.
        private fun <T> withRefreshGate(block: () -> T): T {
            // lock() comes before try, so the finally block only ever unlocks a lock this call
            // holds, and it releases it even if the block throws.
            refreshGate.lock()
            try {
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }

    suspend fun saveHealth(
        draft: HealthDraft,
        attachmentIds: List<String>?,
    ): HealthRecord {
        // A null id means a new record, created with POST under its pet; otherwise the existing
        // record is changed with PATCH by its own id.
        val path = if (draft.id == null) "/pets/${draft.petId}/health-records" else "/health-records/${draft.id}"
        val response = authenticated(
            path = path,
            method = if (draft.id == null) "POST" else "PATCH",
            body = draft.payload().also { payload -> attachmentIds?.let { payload.put("attachmentIds", JSONArray(it)) } },
        ) as JSONObject
        return HealthRecord.fromJson(response)
    }

    suspend fun deleteHealth(id: String) {
        authenticated("/health-records/$id", method = "DELETE")
    }

    suspend fun financeCategories(type: String = ""): List<FinanceCategory> {
        // A blank type adds no query, so no type filter is sent.
        val query = if (type.isBlank()) "" else "?type=$type"
        val array = authenticated("/finance/categories$query") as JSONArray
        return (0 until array.length()).map { FinanceCategory.fromJson(array.getJSONObject(it)) }
    }

    suspend fun financeRecords(
        month: String,
        petId: String,
        type: String,
        categoryId: String,
        page: Int,
    ): FinancePage {
        // Month and page are always sent; blank filters are dropped, e.g. only type "expense"
        // gives "month=…&type=expense&page=2&pageSize=20".
        val query = buildList {
            add("month=$month")
            if (petId.isNotBlank()) add("petId=$petId")
            if (type.isNotBlank()) add("type=$type")
            if (categoryId.isNotBlank()) add("categoryId=$categoryId")
            add("page=$page")
            add("pageSize=20")
        }.joinToString("&")
        val data = authenticated("/finance/records?$query") as JSONObject
        val items = data.getJSONArray("items")
        return FinancePage(
            (0 until items.length()).map { FinanceRecord.fromJson(items.getJSONObject(it)) },
            data.getInt("total"),
            data.getBoolean("hasMore"),
        )
    }

    suspend fun financeRecord(id: String): FinanceRecord {
        val response = authenticated("/finance/records/$id") as JSONObject
        return FinanceRecord.fromJson(response)
    }

    suspend fun financeMonthly(month: String, petId: String): FinanceMonthly {
        // A blank petId sends the month alone.
        val query = "?month=$month" + if (petId.isBlank()) "" else "&petId=$petId"
        val data = authenticated("/finance/statistics/monthly$query") as JSONObject
        return FinanceMonthly.fromJson(data)
    }

    suspend fun saveFinance(draft: FinanceDraft): FinanceRecord {
        val response = authenticated(
            path = if (draft.id == null) "/finance/records" else "/finance/records/${draft.id}",
            method = if (draft.id == null) "POST" else "PATCH",
            body = draft.payload(),
        ) as JSONObject
        return FinanceRecord.fromJson(response)
    }

    suspend fun deleteFinance(id: String) {
        authenticated("/finance/records/$id", method = "DELETE")
    }

    suspend fun financeYearly(year: Int): FinanceYearly {
        val data = authenticated("/finance/statistics/yearly?year=$year") as JSONObject
        return FinanceYearly.fromJson(data)
    }

    suspend fun createFinanceCategory(name: String, icon: String, type: String): FinanceCategory {
        val body = JSONObject().put("name", name).put("icon", icon).put("type", type)
        val response = authenticated("/finance/categories", method = "POST", body = body) as JSONObject
        return FinanceCategory.fromJson(response)
    }

    suspend fun updateFinanceCategory(id: String, name: String, icon: String): FinanceCategory {
        val body = JSONObject().put("name", name).put("icon", icon)
        val response = authenticated("/finance/categories/$id", method = "PATCH", body = body) as JSONObject
        return FinanceCategory.fromJson(response)
    }

    suspend fun deleteFinanceCategory(id: String) {
        authenticated("/finance/categories/$id", method = "DELETE")
    }

}
