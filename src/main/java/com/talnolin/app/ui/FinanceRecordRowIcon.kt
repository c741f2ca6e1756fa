package com.talnolin.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talnolin.app.data.FinanceRecord

@Composable
private fun FinanceRecordRowIcon(
    record: FinanceRecord
) {
    // Only the exact string "EXPENSE" gets the receipt icon; any other type, including unknown
    // values, shows the income arrow.
    val vector = if (record.type == "EXPENSE") Icons.AutoMirrored.Outlined.ReceiptLong else Icons.Outlined.SouthWest
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.padding(Space.medium),
        tint = when {
            // Same test as the icon, so icon and tint always match.
            record.type == "EXPENSE" -> Brand.orange
            else -> Brand.green
        }
    )
}
