/*
 * Holds Electron packaging options: whether to prune, and optional ASAR archive settings.
 */
package hydraulic.conveyor.config.views

import java.nio.file.Path

class ElectronConfig(val prune: Boolean, val asar: Asar?) {
    class Asar(val version: String, val ordering: Path?, val unpack: List<String>, val unpackDir: List<String>)
}
