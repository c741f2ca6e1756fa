/*
 * Shows a family invite code with copy and rotate buttons. Copying puts the code on the clipboard
 * and shows a short toast. Rotating only sets the caller-owned confirmRotate flag, so the rotation
 * happens wherever that flag is observed.
 */
package com.talnolin.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

@Composable internal fun InviteCodeContent(clipboard: ClipboardManager, invite: String, context: android.content.Context, familyBusy: Boolean, confirmRotate: androidx.compose.runtime.MutableState<Boolean>) {
  Row(Modifier.fillMaxWidth().padding(Space.small), horizontalArrangement = Arrangement.spacedBy(Space.small), verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives this column the leftover width, so both buttons keep their natural size.
    Column(Modifier.weight(1f)) { Text("家庭邀请码", color = Brand.muted, style = Type.small); Text(invite, style = Type.cardTitle) }
    PetActionButton({ clipboard.setText(AnnotatedString(invite)); Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show() }) { Text("复制") }
    // This button is disabled while familyBusy is true, so no rotation can be requested during an
    // ongoing family operation.
    PetActionButton({ confirmRotate.value = true }, enabled = !familyBusy) { Text("换码") }
  }
}
