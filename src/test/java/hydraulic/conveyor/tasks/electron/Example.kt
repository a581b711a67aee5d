/*
 * Command-line entry point that turns flags into an ElectronConfig and runs moveOrBuildASAR on the
 * given directory, printing each progress report.
 */
package hydraulic.conveyor.tasks.electron

import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.BuildContext
import hydraulic.shell.Shell
import java.nio.file.Path

// Usage: BASE_DIR [--prune] [--asar=VERSION] [--ordering=FILE] [--unpack=GLOB]... [--unpack-dir=DIR]...
fun main(args: Array<String>) {
    // Arguments after the first are matched by prefix; for example, --unpack=*.node yields *.node.
    fun values(name: String) = args.drop(1).filter { it.startsWith("--$name=") }.map { it.substringAfter("=") }
    // ASAR settings exist only with exactly one --asar flag; zero or repeated ones leave asar
    // null.
    val asar = values("asar").singleOrNull()?.let {
        ElectronConfig.Asar(it, values("ordering").singleOrNull()?.let(Path::of), values("unpack"), values("unpack-dir"))
    }
    val shell = Shell { println("Progress: $it") }
    shell.moveOrBuildASAR(BuildContext(Path.of("target/cache")), ElectronConfig("--prune" in args, asar), args[0])
}
