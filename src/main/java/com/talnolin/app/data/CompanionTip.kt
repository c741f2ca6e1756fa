/*
 * Holds one display tip as four strings: tone, icon, title and detail.
 */
package com.talnolin.app.data

data class CompanionTip(val tone: String, val icon: String, val title: String, val detail: String)
