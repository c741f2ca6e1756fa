/*
 * Holds one per-type entry of a storage summary: item count and bytes.
 */
package com.talnolin.app.data

data class StorageTypeCount(val type: String, val count: Int, val bytes: Long)
