/*
 * Renders the top of a pet editing form inside the caller's Column: an avatar row, then name,
 * species, gender, breed and color inputs and a sterilized switch. Each edit calls onChange with a
 * copy of the draft that has one field changed, so the caller holds the draft and must pass the
 * new value back in. Every input is disabled while saving, and the avatar picker and remove button
 * also require canWrite. The avatar preview reads previewState, whose Boolean chooses between a
 * placeholder and a finished result.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.PetDraft

/**
 * The avatar row and the first fields of the pet form, placed in the form's Column.
 */
@Composable
internal fun ColumnScope.PetFormColumnContent(
    draft: PetDraft,
    errors: Map<String, String>,
    saving: Boolean,
    onChange: (PetDraft) -> Unit,
    avatarUri: Uri?,
    onAvatarRemoved: () -> Unit,
    canWrite: Boolean,
    previewState: MutableState<Pair<Boolean, Bitmap?>>,
    onAvatarSelected: (Uri) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.medium),
    ) {
        // A picked image shows its cropped preview, a placeholder while it is not ready, or the pet's avatar.
        if (avatarUri != null) {
            // previewState is read during composition, so replacing its value recomposes this row.
            val result = previewState.value
            val bitmap = result.second
            // Only when the flag is true and a bitmap is present is the picked image drawn,
            // cropped to a circle.
            if (result.first && bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "头像预览",
                    modifier = Modifier.size(64.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else if (!result.first) {
                // A false flag gives an empty peach circle of the same 64 dp, so the row keeps its
                // layout.
                Surface(modifier = Modifier.size(64.dp), shape = CircleShape, color = Brand.peach) {}
            } else {
                // A true flag with a null bitmap calls PetAvatar without draft.avatar, unlike the
                // branch below.
                PetAvatar(draft.species, draft.name.ifBlank { "宠物" }, Modifier.size(64.dp))
            }
        } else {
            // With no picked image, the stored draft.avatar is passed, and a blank name is
            // replaced by "宠物".
            PetAvatar(draft.species, draft.name.ifBlank { "宠物" }, Modifier.size(64.dp), draft.avatar)
        }
        // weight(1f) gives this column the width left between the avatar and the remove button.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
            // The picker's enabled flag is !saving && canWrite, and its launch and busy values are
            // handed to the button content.
            AvatarPicker(!saving && canWrite, onAvatarSelected) { launch, busy ->
                PetFormAvatarButton(launch, busy, saving, canWrite, avatarUri, draft)
            }
            Text("先裁剪为正方形，再压缩上传", color = Brand.muted, style = Type.small)
        }
        // The button shows if either a new pick or a stored avatar exists; a null uri with a blank
        // avatar hides it.
        if (avatarUri != null || !draft.avatar.isBlank()) {
            IconButton(onAvatarRemoved, enabled = !saving && canWrite) {
                Icon(Icons.Outlined.Close, contentDescription = "移除头像")
            }
        }
    }
    // The "name" key is passed with errors so that this field can be matched to its message.
    DraftField("name", "名字 *", draft.name, errors, !saving) { v -> onChange(draft.copy(name = v)) }
    // Each pair is the stored code and then its label, so draft.species holds a code such as
    // "CAT".
    ChoiceRow("种类 *", listOf("CAT" to "猫咪", "DOG" to "狗狗", "OTHER" to "其他"), draft.species, !saving) { v ->
        onChange(draft.copy(species = v))
    }
    ChoiceRow("性别 *", listOf("UNKNOWN" to "未知", "MALE" to "公", "FEMALE" to "母"), draft.gender, !saving) { v ->
        onChange(draft.copy(gender = v))
    }
    DraftField("breed", "品种", draft.breed, errors, !saving) { v -> onChange(draft.copy(breed = v)) }
    DraftField("color", "毛色", draft.color, errors, !saving) { v -> onChange(draft.copy(color = v)) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("已绝育", modifier = Modifier.weight(1f), style = Type.body)
        Switch(
            checked = draft.sterilized,
            onCheckedChange = { v -> onChange(draft.copy(sterilized = v)) },
            modifier = Modifier.testTag("pet-sterilized"),
            enabled = !saving,
        )
    }
}
