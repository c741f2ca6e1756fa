package com.talnolin.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnolin.app.ui.Brand
import com.talnolin.app.ui.InfoCard
import com.talnolin.app.ui.Space
import com.talnolin.app.ui.Type

/**
 * Foot of the account page: the user's families, one tap switching to another, and the app
 * version.
 */
@Composable
internal fun AccountFooter(model: HomeModel) {
    val current = model.familyData?.optString("id").orEmpty()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.medium), horizontalAlignment = Alignment.CenterHorizontally) {
        // Offered only when there is another family to switch to.
        if (model.families.size > 1) InfoCard("切换家庭") {
            model.families.forEach { family ->
                val id = family.optString("id")
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .clickable(enabled = !model.familyBusy && id != current) { model.switchFamily(id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(family.optString("name"), Modifier.weight(1f), style = Type.body)
                    if (id == current) Icon(Icons.Outlined.Check, "当前家庭", tint = Brand.orange)
                }
            }
        }
        Text("栖侣 ${BuildConfig.VERSION_NAME}", color = Brand.muted, style = Type.small)
    }
}
