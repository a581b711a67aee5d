/*
 * Runs shell commands and file operations relative to a current directory, which cd changes only
 * while its block runs. Every command goes through sh -c in that directory. invoke streams
 * standard output to the console or the logger, and sh collects it. Both go through run, which
 * throws SubprocessFailed on a non-zero exit.
 */
package hydraulic.shell

import dev.hydraulic.progress.api.ProgressTracker
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries

class Shell(val progressTracker: ProgressTracker? = null) {
    /**
     * Starts as the process's working directory, made absolute; path() and commands resolve
     * relative names against it.
     */
    private var dir: Path = Path.of("").toAbsolutePath()

    fun path(path: String): Path = dir.resolve(path)

    fun mv(from: Path, to: String) {
        val target = path(to)
        // Works like mv in a shell: an existing target directory receives the file under its own
        // name, otherwise the target is the new path; Files.move fails if that path already
        // exists.
        Files.move(from, if (Files.isDirectory(target)) target.resolve(from.fileName) else target)
    }

    fun ls(dir: Path) = dir.listDirectoryEntries()

    @OptIn(ExperimentalPathApi::class)
    fun rm(path: Path) = path.deleteRecursively()

    fun rm(path: String) = rm(path(path))

    fun <T> cd(dir: Path, block: () -> T): T {
        val previous = this.dir
        // Resolving through path() lets nested cd calls take relative directories, while an
        // absolute one replaces the current directory.
        this.dir = path(dir.toString())
        try {
            return block()
        } finally {
            // Restored in finally, so an exception from block still leaves the directory as it
            // was.
            this.dir = previous
        }
    }

    // A trailing ">log:info" sends the command's output to the logger instead of the console.
    fun invoke(command: String) {
        val toLog = command.endsWith(">log:info")
        run(command.removeSuffix(">log:info")) { if (toLog) Logger.info(it) else println(it) }
    }

    inline fun <reified T> sh(command: String): T {
        val lines = mutableListOf<String>()
        run(command) { lines.add(it) }
        // T picks the shape: List gives the lines, anything else gets the lines joined by
        // newlines; since T is reified, any other T fails the cast here.
        return (if (T::class == List::class) lines else lines.joinToString("\n")) as T
    }

    // Standard error goes to the console, so only standard output is handed on.
    @PublishedApi
    internal fun run(command: String, output: (String) -> Unit) {
        val process = ProcessBuilder("sh", "-c", command)
            .directory(dir.toFile())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Output is read to the end before waitFor, so a child that fills its pipe is never left
        // waiting for a reader.
        process.inputStream.bufferedReader().forEachLine(output)
        val code = process.waitFor()
        if (code != 0) throw SubprocessFailed("Command failed with exit code $code: $command")
    }
}
