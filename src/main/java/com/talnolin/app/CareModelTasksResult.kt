/*
 * Runs loadTasks with current, reporting only success or the caught exception as a Result.
 */
package com.talnolin.app

suspend fun CareModel.tasksResult(current: Int): Result<Unit> = runCatching { loadTasks(current) }
