/*
 * Validates phone, six-digit SMS code and password-reset fields, each returning the first error
 * message or null.
 */
package com.talnolin.app.data

/**
 * Eleven digits, starting with 1 then 3–9, matched against the trimmed input.
 */
private val mainlandPhone = Regex("^1[3-9]\\d{9}$")
private val smsCode = Regex("^\\d{6}$")

internal fun phoneValidation(phone: String): String? = if (mainlandPhone.matches(phone.trim())) null else "请输入正确的手机号"

internal fun smsCodeValidation(code: String): String? = if (smsCode.matches(code.trim())) null else "请输入6位验证码"

/**
 * The ?: chain makes the first failing check win: phone, then code, then password rules. The
 * password is not trimmed.
 */
internal fun passwordResetValidation(phone: String, code: String, newPassword: String, confirmation: String): String? = phoneValidation(phone) ?: smsCodeValidation(code) ?: when {
    newPassword.length !in 8..64 || newPassword.none(Char::isLetter) || newPassword.none(Char::isDigit) -> "密码需为8–64位，且同时包含字母和数字"
    newPassword != confirmation -> "两次输入的新密码不一致"
    else -> null
}
