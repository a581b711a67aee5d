/*
 * Carries the cache directory that build steps are given.
 */
package hydraulic.factory.builds

import java.nio.file.Path

class BuildContext(val cache: Path)
