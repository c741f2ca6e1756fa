package com.talnolin.app.data

import android.content.Context
import android.net.Uri
import com.talnolin.app.auth.FusionAuthBackend
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TalnoLinApi(context: Context) : FusionAuthBackend {
    private val appContext = context.applicationContext
    private val lock = Mutex()

    companion object {
        // Serialises token refreshes across all instances.
        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.lock()
            // The finally block releases the gate even when the block throws.
            try {
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }

    suspend fun pet(id: String): PetDetail {
        val json = authenticated("/pets/$id") as JSONObject
        return PetDetail.fromJson(json)
    }

    suspend fun petTimeline(id: String): PetTimeline {
        val json = authenticated("/pets/$id/timeline") as JSONObject
        return PetTimeline.fromJson(json)
    }

    suspend fun deletePet(id: String) {
        authenticated("/pets/$id", method = "DELETE")
    }

    suspend fun previewPetTransfer(id: String, phone: String): JSONObject {
        val body = JSONObject().put("phone", phone)
        return authenticated("/pets/$id/transfer-preview", method = "POST", body = body) as JSONObject
    }

    suspend fun transferPet(id: String, phone: String, familyId: String? = null) {
        val body = JSONObject().put("phone", phone)
        if (!familyId.isNullOrBlank()) body.put("familyId", familyId)
        authenticated("/pets/$id/transfer", method = "POST", body = body)
    }

    suspend fun updateHealthAttachmentNote(id: String, note: String): JSONObject {
        val body = JSONObject().put("note", note)
        return authenticated("/uploads/$id", method = "PATCH", body = body) as JSONObject
    }

    suspend fun uploadStorage(): StorageSummary {
        val json = authenticated("/uploads/storage") as JSONObject
        return StorageSummary.fromJson(json)
    }

    suspend fun cleanupUploadStorage(): JSONObject =
        authenticated("/uploads/storage/cleanup", method = "POST") as JSONObject

    suspend fun returnTalnoLin(id: String) {
        authenticated("/pets/$id/return-home", method = "POST")
    }

    suspend fun save(draft: PetDraft): Pet {
        // A draft with no id creates a pet; otherwise it patches the existing one.
        val path = if (draft.id == null) "/pets" else "/pets/${draft.id}"
        val method = if (draft.id == null) "POST" else "PATCH"
        val json = authenticated(path, method = method, body = draft.payload()) as JSONObject
        return Pet.fromJson(json)
    }

    suspend fun uploadPetAvatar(uri: Uri): String = uploadAvatar(uri, "pet_avatar")
    suspend fun uploadUserAvatar(uri: Uri): String = uploadAvatar(uri, "user_avatar")

    suspend fun uploadHealthAttachment(uri: Uri, note: String = "", petId: String): HealthAttachment = withContext(Dispatchers.IO) {
        // The image is read and prepared before taking the lock, so a slow read does not hold up
        // other uploads on this instance.
        val bytes = HealthAttachmentImages.readPrepared(appContext, uri)
        // This lock belongs to the instance, so uploads are serialised per instance, unlike the
        // shared refresh gate.
        lock.withLock {
            // A random boundary is unlikely to occur inside the note, the pet id or the JPEG
            // bytes, which would otherwise split the body early.
            val boundary = "TalnoLin-${UUID.randomUUID()}"
            val fileName = "health-${UUID.randomUUID()}.jpg"
            val part = ByteArrayOutputStream()
            fun value(name: String, value: String) {
                part.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
            }
            value("relatedType", "health_record")
            value("petId", petId)
            // A blank note is left out entirely. Longer notes are cut to 255 characters, not
            // bytes.
            if (note.isNotBlank()) value("note", note.take(255))
            part.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
            part.write(bytes)
            // The trailing "--" marks the final boundary. Without it the multipart body is
            // unterminated.
            part.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            val body = part.toByteArray()
            // The body is built once outside the retry, so every attempt resends the same bytes
            // and boundary.
            withRetry { client().uploadHealthAttachment(boundary, body) }
        }
    }

}
