package io.oblevik.studio.mcp.tools

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The set of directories the MCP server is allowed to import files from and export generated files
 * to, plus the validation (and directory creation) that keeps every import/export path confined to
 * them.
 *
 * It owns one export directory (where generated/exported files get created, parent folders
 * included) and an ordered list of import directories (existing files are only read from inside one
 * of them). Because user/AI-supplied path bits (folder and file names) are resolved through these
 * sanitizers rather than concatenated blindly, a crafted path can never reference a location outside
 * the allowed set.
 *
 * Enforcement uses [Path.startsWith], which is true only for a whole path element at or below an
 * allowed base directory -- so a sibling sharing a name prefix (`/allowed-evil` for base
 * `/allowed`) is correctly rejected, and `..` traversal resolves to its target before the check runs.
 * Real paths are compared so symlinks cannot smuggle a path past the boundary.
 */
class McpWorkspace(
    exportDir: String,
    importDirs: List<String>,
) {

    /**
     * Property initializers run before the init block, so this is computed while the directory may
     * not exist yet. In that case it is built on the real path of its nearest existing ancestor,
     * which is the real path the directory has once it is created.
     */
    private val exportBase: Path = Paths.get(exportDir).canonicalize()

    /**
     * If no import directories are given, this falls back to the export directory, so the list is
     * never empty.
     */
    private val importBases: List<Path> = resolveImportBases(exportDir, importDirs)

    init {
        // The export directory is created at startup (with parents) instead of failing later with a
        // raw IOException. The import directories are deliberately NOT created -- they are read-only
        // inputs -- but a missing one is logged so a misconfiguration is visible up front.
        try {
            Files.createDirectories(exportBase)
        } catch (e: IOException) {
            logger.error(e) { "Cannot create the configured MCP export directory: $exportBase (oblevik.studio.mcp.export.dir)" }
            throw IllegalStateException(
                "Cannot create MCP export directory '$exportBase'. Check the path and write permissions.",
                e,
            )
        }
    }

    /**
     * Import bases fall back to the export directory when none are configured. They are checked for
     * existence as configured (before canonicalization).
     */
    private fun resolveImportBases(exportDir: String, importDirs: List<String>): List<Path> {
        // With an empty importDirs, reads are allowed only from the export directory string as
        // configured.
        val configured = importDirs.ifEmpty { listOf(exportDir) }.map { Paths.get(it) }
        // A missing import directory is only logged, never fatal.
        configured.filterNot { Files.isDirectory(it) }.forEach { dir ->
            logger.warn { "Configured MCP import directory does not exist, reads from it will never match: $dir" }
        }
        return configured.map { it.canonicalize() }
    }

    /**
     * Sanitizes a path intended for a WRITE/EXPORT: the target must resolve (after normalization) to
     * a location inside the export directory. Its parent directories are created as needed; the
     * created parent is then re-checked with symlinks resolved, so a path escaping through a symlink
     * is rejected.
     */
    fun resolveForWrite(target: Path): Path {
        // Normalizing collapses `..` before the check. For example, `/exp/a/../../etc/x` becomes
        // `/etc/x` and is rejected. A relative target resolves against the process working
        // directory.
        val absolute = target.toAbsolutePath().normalize()
        // This check runs before any directory is created, so a rejected path creates nothing.
        requireInsideExport(absolute)
        createParentWithinExport(absolute)
        return absolute
    }

    /** Convenience: resolve a path for writing from an optional directory and a file name. */
    fun resolveForWrite(dir: String?, fileName: String): Path {
        // A non-blank dir is used as given rather than joined to the export base. The boundary
        // check below still applies to it.
        val base = if (dir.isNullOrBlank()) exportBase else Paths.get(dir)
        // If fileName is absolute, resolve returns it unchanged. If it contains `..` or
        // separators, it can leave dir. Both cases are caught by the export check.
        return resolveForWrite(base.resolve(fileName))
    }

    /**
     * Sanitizes a path intended for a READ/IMPORT: the path (real-path resolved when it exists) must
     * live inside one of the import directories. A path outside all import bases is rejected -- so an
     * AI cannot read any file outside the configured import directories.
     */
    fun resolveForRead(source: Path): Path {
        // A missing source is resolved through the real path of its nearest existing ancestor.
        val canonical = source.canonicalize()
        requireInsideImportDirs(canonical)
        return canonical
    }

    /**
     * Creates the parent directory if needed, then re-checks it (symlink resolved) against the export
     * directory.
     */
    private fun createParentWithinExport(target: Path) {
        val parent = target.parent
            ?: throw IllegalArgumentException("Path '$target' has no parent directory")
        // toRealPath requires the parent to exist, so it is created first.
        Files.createDirectories(parent)
        // The real path exposes a symlinked component whose target lies outside the export base.
        requireInsideExport(parent.toRealPath())
    }

    private fun requireInsideExport(path: Path) {
        // The comparison is element-wise, so `/exp2/x` is not inside `/exp`.
        if (!path.startsWith(exportBase)) {
            throw IllegalArgumentException(
                "Path '$path' is outside the allowed export directory: $exportBase",
            )
        }
    }

    private fun requireInsideImportDirs(path: Path) {
        // Lying under any single base is enough.
        if (importBases.none { path.startsWith(it) }) {
            throw IllegalArgumentException(
                "Path '$path' is outside the allowed import directories: ${importBases.joinToString(", ")}",
            )
        }
    }

    /**
     * The symlink-resolved canonical path. [Path.toRealPath] throws when the path does not exist, so
     * it is used only once the target exists; otherwise the missing name is appended to its parent's
     * canonical path, so a symlink above a missing directory is still resolved.
     */
    private fun Path.canonicalize(): Path =
        if (Files.exists(this)) toRealPath()
        else toAbsolutePath().normalize().let { path -> path.parent?.canonicalize()?.resolve(path.fileName) ?: path }

    companion object {
        // Used by the constructor helpers, so it must live in the companion object.
        private val logger = KotlinLogging.logger {}
    }
}
