package com.talnolin.app.data

/**
 * type defaults to null when a module has no health type.
 */
data class HealthModulePolicy(
    val key: String,
    val label: String,
    val action: String,
    val type: String? = null,
)
