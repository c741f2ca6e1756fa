/*
 * Checks a password-change form in a fixed order and returns the first Chinese error message, or
 * null when every rule passes.
 */
package com.talnolin.app.data

internal fun accountPasswordValidation(old: String, next: String, confirmation: String): String? {
    if (old.isBlank()) return "请输入当前密码"
    if (next.length !in 8..64 || next.none(Char::isLetter) || next.none(Char::isDigit)) return "密码需为8–64位，且同时包含字母和数字"
    if (next != confirmation) return "两次输入的新密码不一致"
    if (next == old) return "新密码不能与当前密码相同"
    return null
}
