package com.talnolin.app

import com.talnolin.app.data.FinanceMonthly

/**
 * Loads the monthly finance stats for the current month and selected pet.
 */
internal suspend fun FinanceModel.loadStats(): FinanceMonthly =
    api.financeMonthly(month, selectedPetId)
