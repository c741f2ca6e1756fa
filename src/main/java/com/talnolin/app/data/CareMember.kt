/*
 * Builds a member from a JSON object, reading userId, nickname and avatar as cleaned text, with
 * null or missing keys giving an empty string.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class CareMember(val id: String, val nickname: String, val avatar: String = "") {
    companion object {
        fun fromJson(j: JSONObject) =
            CareMember(id = j.careText("userId"), nickname = j.careText("nickname"), avatar = j.careText("avatar"))
    }
}
