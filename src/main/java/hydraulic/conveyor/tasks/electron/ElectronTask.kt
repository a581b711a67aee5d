/*
 * Prepares an Electron app directory for packaging. An app.asar already present is moved up to the
 * base directory. Otherwise node_modules is optionally pruned of dev dependencies, and the
 * directory is packed into app.asar by @electron/asar run through npx. Before pruning, npm is
 * asked which dependencies are symbolic links; before packing, a walk of the directory warns about
 * symlinked files. Long npm and asar steps report an indeterminate progress message and report
 * completion in a finally block.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.BuildContext
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.div
import kotlin.io.path.relativeTo

/**
 * Returns without changes when neither pruning nor ASAR packing is configured; when packing runs,
 * baseDirectory/app is replaced by baseDirectory/app.asar.
 */
fun Shell.moveOrBuildASAR(buildContext: BuildContext, config: ElectronConfig, baseDirectory: String) {
    val appDir = path("$baseDirectory/app")

    val asarFile = appDir / "app.asar"
    if (Files.isRegularFile(asarFile)) {
        mv(asarFile, baseDirectory) // This reparents the file
        val unpackedDir = (appDir / "app.asar.unpacked")
            .takeIf(Files::isDirectory)
        unpackedDir?.let { mv(unpackedDir, "$baseDirectory/app.asar.unpacked") }

        // The app directory is removed only if it is empty after both moves; any other files stay
        // where they are.
        if (ls(appDir).isEmpty()) {
            rm(appDir)
        }
        return
    }

    if (!config.prune && config.asar == null) {
        Logger.debug("Pruning and ASAR building are disabled.")
        return
    }

    val nodeModules = appDir / "node_modules"
    if (Files.isDirectory(nodeModules)) {
        try {
            checkForModuleSymlinks(appDir)
        } catch (e: Exception) {
            PrintUtils.printWarning("Unable to check node_modules for symlink nodes: ${e.message}")
        }

        if (config.prune) {
            val tracker = progressTracker
            val message = "Pruning dev only nodes"
            try {
                tracker?.report(ProgressReport.createIndeterminate(message))
                cd(appDir) {
                    invoke("npm --silent prune --omit=dev >log:info")
                }
            } finally {
                // Reported in finally so the progress message is completed even when npm prune
                // fails.
                tracker?.report(ProgressReport.create(message, 1, 1))
            }
        }
    }

    // Pruning can run without ASAR; a null asar config stops here and leaves the app directory
    // unpacked.
    val asar = config.asar ?: return

    NPXRunner.with(
        buildContext.cache,
        arrayOf("@electron/asar@${asar.version}")
    ) {
        val options = buildList {
            asar.ordering?.let { add("'--ordering=${it.toAbsolutePath()}'") }

            if (asar.unpack.isNotEmpty()) {
                // For example, ["*.node","*.dll"] becomes '{*.node,*.dll}'. The quotes keep the
                // shell from expanding it. A single glob is passed as is: asar unpacks nothing for '{*.node}'.
                val paths = asar.unpack.singleOrNull() ?: "{${asar.unpack.joinToString(",")}}"
                add("--unpack")
                add("'$paths'")
            }

            // A single directory is passed without braces; two or more become a brace glob, e.g.
            // ["a","b"] gives '{a,b}'.
            if (asar.unpackDir.size == 1) {
                add("--unpack-dir")
                add("'${asar.unpackDir.single()}'")
            } else if (asar.unpackDir.isNotEmpty()) {
                val paths = "{${asar.unpackDir.joinToString(",")}}"
                add("--unpack-dir")
                add("'$paths'")
            }
        }.joinToString(" ")

        // Symlinks found here only produce a one-time warning; packing still goes ahead.
        checkForSymlinks(appDir)

        val tracker = progressTracker
        val message = "Generating app.asar"
        try {
            tracker?.report(ProgressReport.createIndeterminate(message))
            invoke(npx("@electron/asar p $options '${appDir}' '${baseDirectory}/app.asar'"))
        } finally {
            tracker?.report(ProgressReport.create(message, 1, 1))
        }
        // The source directory is deleted after packing, so only the archive is kept.
        rm(appDir)
    }
}

private fun Shell.checkForModuleSymlinks(appDir: Path) = cd(appDir) {
    val rawNpmVersion = try {
        sh<String>("npm --version").trim()
    } catch (e: UserError) {
        throw e
    } catch (e: SubprocessFailed) {
        throw UserError(
            "Unable to determine the installed version of NPM. Do you have it installed?",
            e
        )
    }

    // An unparseable major version is treated as too old
    if ((rawNpmVersion.substringBefore(".").toIntOrNull() ?: 0) < 7)
        // E.g. "6.14.4" has major 6 and triggers the warning, while "9.1.0" does not.
        PrintUtils.warnOnce(
            "You seem to be using an unsupported version of npm ($rawNpmVersion). " +
                    "Consider upgrading to a newer version."
        )

    val packageLockExists = Files.exists(path("package-lock.json"))

    // We may not have a package-lock.json
    if (!packageLockExists)
        // The --package-lock-only listing below reads the lockfile, so a temporary one is
        // generated here and deleted in the finally block.
        invoke("npm --silent i --package-lock-only")

    try {
        val lines = sh<List<String>>("npm ls --link --parseable --omit=dev --package-lock-only")
        // With --parseable the first line is the project root, and each later line is a linked
        // package path, e.g. <root>/node_modules/foo becomes foo after the prefix strip and slash
        // normalisation.
        val parentDir = lines.first()
        val offendingLinks = lines
            .drop(1)
            .map { it.removePrefix(parentDir).replace("\\", "/").removePrefix("/node_modules/") }

        if (offendingLinks.isNotEmpty())
            throw UserError(
                "Nodes set as symbolic links are not supported. You can use `npm i --install-links` to install those nodes as regular dependencies:\n" +
                        offendingLinks.bulletedList()
            )
    } finally {
        if (!packageLockExists)
            rm("package-lock.json")
    }
}

private fun Shell.checkForSymlinks(appDir: Path) {
    // A concurrent queue is used because parallelWalk may call the callback from several threads
    // at once.
    val offendingFiles = ConcurrentLinkedQueue<Path>()

    appDir.parallelWalk { path ->
        if (Files.isSymbolicLink(path))
            offendingFiles.add(path.relativeTo(appDir))
    }

    if (offendingFiles.isNotEmpty())
        PrintUtils.warnOnce(
            "The following files are symbolic links. When packaged in an ASAR archive, they " +
                    "might not work correctly in Windows. You might want to remove them from your inputs:\n" +
                    offendingFiles.bulletedList()
        )
}
