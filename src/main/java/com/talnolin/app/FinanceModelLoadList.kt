package com.talnolin.app

import com.talnolin.app.data.FinancePage

/**
 * Loads the first page of finance records for the current month and filters.
 */
internal suspend fun FinanceModel.loadList(): FinancePage =
    api.financeRecords(month, selectedPetId, type, categoryId, 1)
