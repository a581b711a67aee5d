/*
 * Runs an action on each path of a file tree, possibly concurrently, then closes the walk.
 */
package hydraulic.conveyor.tasks.electron

import java.nio.file.Files
import java.nio.file.Path

fun Path.parallelWalk(action: (Path) -> Unit) = Files.walk(this).use { it.parallel().forEach(action) }
