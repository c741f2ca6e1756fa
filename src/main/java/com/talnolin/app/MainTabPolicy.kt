/*
 * Maps the four main-tab routes to bottom-bar indexes (none uses index 2) and chooses the tab a
 * child screen belongs to.
 */
package com.talnolin.app

/** Main-tab routes and their selected indexes. */
object MainTabPolicy {
    private val indexes = mapOf("home" to 0, "pets" to 1, "finance" to 3, "account" to 4)
    val routes = indexes.keys
    fun isMainTab(route: String) = route in indexes
    fun selectedIndex(route: String) = indexes[route]
    /**
     * Each main-tab route maps to itself; any other route falls back to "home".
     */
    fun childOrigin(route: String) = when (route) {
        "home", "account" -> route; "finance" -> "finance"; "pets" -> "pets"; else -> "home"
    }
}
