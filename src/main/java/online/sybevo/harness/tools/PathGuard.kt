package online.sybevo.harness.tools

import java.io.File

/**
 * Checks that a candidate path is inside one of the allowed roots. Paths are compared in
 * canonical form, so a sibling directory sharing a name prefix with a root is not accepted.
 * The set of roots is passed in by the caller.
 */
object PathGuard {
    /**
     * @param roots directories that may be accessed
     * @param path candidate path
     * @return canonical path inside roots or null if denied.
     */
    fun resolve(roots: List<File>, path: String): File? {
        // A blank path would canonicalise to the process working directory, so it is denied
        // outright.
        if (path.isBlank()) return null
        // Canonical form resolves ".." and symlinks before comparing. A path that cannot be
        // resolved is denied.
        // A relative path is taken against each root in turn.
        val given = File(path)
        val absolute = if (given.isAbsolute) {
            try { given.canonicalFile } catch (_: Exception) { return null }
        } else null
        for (root in roots) {
            // A root that cannot be resolved is skipped rather than failing the whole check.
            val r = try { root.canonicalFile } catch (_: Exception) { continue }
            val candidate = absolute ?: try { File(r, path).canonicalFile } catch (_: Exception) { continue }
            if (candidate.path == r.path) return candidate
            // The separator suffix stops "/work2" from matching root "/work".
            if (candidate.path.startsWith(r.path + File.separator)) return candidate
        }
        return null
    }

    /** Comma-separated absolute paths of the roots. */
    fun rootsText(roots: List<File>): String = roots.joinToString(", ") { it.absolutePath }

    /** file is equal to root or inside root. */
    fun isInside(file: File, root: File): Boolean {
        val f: File
        val r: File
        try {
            f = file.canonicalFile
            r = root.canonicalFile
        } catch (_: Exception) {
            return false
        }
        return f.path == r.path || f.path.startsWith(r.path + File.separator)
    }
}
