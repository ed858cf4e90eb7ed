/*
 * Joins a row's tile ids with hyphens, so ids a, b give "a-b".
 */
package com.cydatra.ui

internal object CallTileRowIdFormatter : (Int, List<CallTile>) -> String {
    override fun invoke(index: Int, row: List<CallTile>): String = row.joinToString("-") { it.id }
}
