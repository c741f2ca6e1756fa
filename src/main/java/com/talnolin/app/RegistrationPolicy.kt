/*
 * Validates registration input and returns a map from field key to error message; an empty map
 * means every field passed.
 */
package com.talnolin.app

/**
 * Eleven digits starting with 1 then 3–9, checked after trimming the phone.
 */
private val registrationPhonePattern = Regex("^1[3-9][0-9]{9}$")
/**
 * For example, "abcdefg1" passes, while "abcdefgh" (no digit) fails.
 */
private val registrationPasswordPattern = Regex("^(?=.*[A-Za-z])(?=.*[0-9]).{8,64}$")
fun registrationErrors(
    phone: String,
    password: String,
    confirm: String,
    nickname: String,
    inviteCode: String
): Map<String, String> = buildMap {
    if (!registrationPhonePattern.matches(phone.trim())) {
        put("phone", "请输入正确的手机号")
    }
    if (!registrationPasswordPattern.matches(password)) {
        put("password", "密码需为8～64位，并同时包含字母和数字")
    }
    if (confirm != password) {
        put("confirm", "两次输入的密码不一致")
    }
    val normalizedNickname = nickname.trim()
    when {
        normalizedNickname.isEmpty() -> put("nickname", "请填写昵称")
        normalizedNickname.length > 20 -> put("nickname", "昵称最多20个字")
    }
    // The invite code is neither trimmed nor required, so only its length is checked.
    if (inviteCode.length > 32) {
        put("inviteCode", "邀请码最多32个字符")
    }
}
