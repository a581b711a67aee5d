/*
 * Tests moveOrBuildASAR by building a small Electron app tree in a temporary directory and running
 * the call with a given prune and ASAR setting. Each test then checks the files left behind, the
 * printed output and the progress reports. Output is captured by swapping System.out for the
 * length of each call. Reports pile up in one list across all calls within a test. The archive is
 * read back with the asar tool through NPXRunner, installed under a cache outside the temporary
 * directory.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.conveyor.config.views.ElectronConfig.Asar
import hydraulic.factory.builds.BuildContext
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*

class ElectronTaskTest {
    // JUnit fills this with a fresh directory for each test; the app under test lives in its app
    // subdirectory.
    @TempDir
    lateinit var base: Path
    private val app get() = base / "app"
    // Relative to the working directory rather than the temporary one, so installed tools stay
    // between tests and are not reinstalled each time.
    private val cache = Path.of("target/cache")
    private val reports = mutableListOf<ProgressReport>()

    // Creates any missing parent directories, so nested paths can be written in one call; the
    // default content is an empty JSON object.
    private fun file(name: String, text: String = "{}") = (base / name).createParentDirectories().writeText(text)

    // Writes a minimal package.json, holding the name and version 1.0.0, under app/node_modules.
    private fun module(name: String) = file("app/node_modules/$name/package.json", """{"name":"$name","version":"1.0.0"}""")

    // The target is stored as given, so a relative one resolves from the link's own directory; for
    // example, ../../lib from app/node_modules/linked reaches base/lib.
    private fun link(name: String, target: String) = (app / name).createSymbolicLinkPointingTo(Path.of(target))

    // Uses the same asar version that listing() installs, with no ordering file and no unpacked
    // directories.
    private fun asar(vararg unpack: String) = Asar("3.2.17", null, unpack.toList(), emptyList())

    // Expected reports for one step: first an indeterminate one, then one with done and total both
    // 1.
    private fun progress(message: String) =
        listOf(ProgressReport.createIndeterminate(message), ProgressReport.create(message, 1, 1))

    // Gives back what the call printed.
    private fun run(prune: Boolean, asar: Asar?): String {
        val console = System.out
        val buffer = ByteArrayOutputStream()
        // Only output printed through System.out is caught; subprocess standard error is inherited
        // at the process level and still reaches the real console.
        System.setOut(PrintStream(buffer))
        try {
            Shell { reports.add(it) }.moveOrBuildASAR(BuildContext(cache), ElectronConfig(prune, asar), base.toString())
        } finally {
            // Restored even when the call throws, so later output and assertion messages reach the
            // real console.
            System.setOut(console)
        }
        return buffer.toString()
    }

    private fun listing() = NPXRunner.with(cache, arrayOf("@electron/asar@3.2.17")) {
        // Lists archive entries as paths starting with a slash, which the checks below search for.
        Shell().sh<List<String>>(npx("@electron/asar l '${base / "app.asar"}'"))
    }

    // Sorting makes the comparison independent of the order the directory is listed in.
    private fun unpacked() = (base / "app.asar.unpacked").listDirectoryEntries().map { it.name }.sorted()

    @Test
    fun `moves a prebuilt archive and removes app only when nothing else remains`() {
        file("app/app.asar")
        file("app/app.asar.unpacked/a.node")
        run(false, null)
        assertTrue((base / "app.asar").isRegularFile())
        assertEquals(listOf("a.node"), unpacked())
        assertFalse(app.exists())

        (base / "app.asar").deleteExisting()
        file("app/app.asar")
        file("app/main.js")
        run(false, null)
        assertTrue((app / "main.js").exists())
    }

    @Test
    fun `does nothing without prune or asar`() {
        module("devpkg")
        assertContains(run(false, null), "Pruning and ASAR building are disabled.")
        // Only node_modules remains, with its module untouched, so nothing was pruned or packed.
        assertEquals(listOf(app / "node_modules"), app.listDirectoryEntries())
    }

    @Test
    fun `names linked packages in a warning and goes on`() {
        file("lib/package.json", """{"name":"linked","version":"1.0.0"}""")
        file("app/package.json", """{"dependencies":{"linked":"file:../lib"}}""")
        (app / "node_modules").createDirectory()
        // node_modules/linked is a symlink to base/lib, as npm lays out file: dependencies; the
        // run must name it in a bullet and still finish.
        link("node_modules/linked", "../../lib")
        assertContains(run(true, null), "• linked")
        // One indeterminate and one completed report show that pruning ran to its end despite the
        // link.
        assertEquals(progress("Pruning dev only nodes"), reports)
    }

    @Test
    fun `prunes dev only packages, reporting progress also when npm fails`() {
        file("app/package.json", """{"dependencies":{"prodpkg":"1.0.0"},"devDependencies":{"devpkg":"1.0.0"}}""")
        module("prodpkg")
        module("devpkg")
        run(true, null)
        assertTrue((app / "node_modules/prodpkg").exists())
        assertFalse((app / "node_modules/devpkg").exists())

        // A truncated package.json makes npm fail; the expected list holds both runs in full, so
        // the failing run still reported completion.
        file("app/package.json", "{")
        assertFailsWith<SubprocessFailed> { run(true, null) }
        assertEquals(progress("Pruning dev only nodes").let { it + it }, reports)
    }

    @Test
    fun `packs app into app asar, unpacking one glob or several`() {
        file("app/a.node")
        file("app/b.dll")
        file("app/package.json")
        module("prodpkg")
        link("link.js", "a.node")
        // link.js points at a.node, and the printed output names it as a bullet.
        assertContains(run(false, asar("*.node")), "• link.js")
        // The package-lock.json that the check made for itself is gone again.
        assertContains(listing(), "/b.dll")
        assertFalse("/package-lock.json" in listing())
        assertEquals(listOf("a.node"), unpacked())
        // Once packed, app is removed, since nothing else is left in it.
        assertFalse(app.exists())
        assertEquals(progress("Generating app.asar"), reports)

        // In the second case an app-supplied package-lock.json stays in the archive, unlike the
        // generated one above, and two globs unpack both native files.
        file("app/a.node")
        file("app/b.dll")
        file("app/package-lock.json")
        module("prodpkg")
        run(false, asar("*.node", "*.dll"))
        assertEquals(listOf("a.node", "b.dll"), unpacked())
        assertContains(listing(), "/package-lock.json")
    }
}
