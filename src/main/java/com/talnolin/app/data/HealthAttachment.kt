package com.talnolin.app.data

/** A file attached to a health record. */
data class HealthAttachment(
    val id: String,
    val name: String,
    val url: String,
    val image: Boolean,
    val note: String = "",
)
