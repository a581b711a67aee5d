package hydraulic.conveyor.tasks.electron

import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path

// npx finds packages installed globally under the prefix that npm_config_prefix names.
class NPXRunner private constructor(private val prefix: Path) {
    fun npx(command: String) = "npm_config_prefix='$prefix' npx $command"

    companion object {
        fun <T> with(cache: Path, packages: Array<String>, block: NPXRunner.() -> T): T {
            val prefix = cache.toAbsolutePath().resolve("npx").resolve(packages.joinToString("+"))
            // bin/ is linked last, so a prefix without it holds no complete install.
            if (!Files.isDirectory(prefix.resolve("bin")))
                Shell().invoke("npm install -g --silent --prefix '$prefix' ${packages.joinToString(" ") { "'$it'" }}")
            return NPXRunner(prefix).block()
        }
    }
}
