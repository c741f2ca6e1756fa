/*
 * One activity filter choice; avatar defaults empty, species to OTHER.
 */
package com.talnolin.app.ui

internal data class ActivityFilterOption(
    val value: String,
    val label: String,
    val avatar: String = "",
    val species: String = "OTHER",
)
