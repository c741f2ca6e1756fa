/*
 * Tone, title and detail text for one health insight.
 */
package com.talnolin.app.data

data class HealthInsight(val tone: String, val title: String, val detail: String)
