/*
 * Joins items into lines, one per item, each starting with a bullet.
 */
package hydraulic.kotlin.utils.text

fun Iterable<Any>.bulletedList() = joinToString("\n") { "• $it" }
