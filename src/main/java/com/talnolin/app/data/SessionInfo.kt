package com.talnolin.app.data

import org.json.JSONObject

/** One signed-in device of the current user (GET /users/me/sessions); revoked by id. */
data class SessionInfo(val id: String) {
    companion object {
        fun fromJson(j: JSONObject): SessionInfo = SessionInfo(id = j.text("id"))
    }
}
