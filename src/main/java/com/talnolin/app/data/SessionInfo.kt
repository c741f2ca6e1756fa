package com.talnolin.app.data

import org.json.JSONObject

/** One signed-in device of the current user (GET /users/me/sessions); revoked by id, listed by device. */
data class SessionInfo(val id: String, val device: String = "") {
    companion object {
        fun fromJson(j: JSONObject): SessionInfo = SessionInfo(id = j.text("id"), device = j.text("device"))
    }
}
