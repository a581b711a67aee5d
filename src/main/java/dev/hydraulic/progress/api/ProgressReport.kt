/*
 * A progress update whose null total marks work of unknown size, plus a single-method callback
 * that receives such updates.
 */
package dev.hydraulic.progress.api

data class ProgressReport(val message: String, val done: Int, val total: Int?) {
    companion object {
        fun createIndeterminate(message: String) = ProgressReport(message, 0, null)

        fun create(message: String, done: Int, total: Int) = ProgressReport(message, done, total)
    }
}

fun interface ProgressTracker {
    fun report(report: ProgressReport)
}
