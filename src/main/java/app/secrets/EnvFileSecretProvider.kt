package app.secrets

import com.altatix.secrets.SecretEntry
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * The built-in secret listing source: `.env` files in the active folder.
 *
 * Lists only variable NAMES (and `file:line` locations); values are read only by
 * [resolveSecret]. The walk goes at most 6 levels deep and skips heavyweight
 * directories.
 */
class EnvFileSecretProvider(
    /** Resolves the active folder at call time; null when no folder is open. */
    private val folderProvider: () -> Path?,
) : SecretScanner {

    override fun getId() = "env-file"

    override fun getLabel() = "This folder's .env files"

    override suspend fun scan(query: String?): SecretListing =
        scanWithProgress(query) { }

    override suspend fun scanWithProgress(query: String?, onStep: (SecretScanStep) -> Unit): SecretListing =
        runInterruptible(Dispatchers.IO) { listSecrets(onStep, query) }

    override suspend fun resolveSecret(ref: SecretRef): String =
        runInterruptible(Dispatchers.IO) { readValueFromFile(ref) }

    private fun walkEnvFiles(root: Path, onStep: (SecretScanStep) -> Unit): Pair<List<Path>, Int> {
        val envFiles = mutableListOf<Path>()
        var dirCount = 0
        // Follows no symlinks. Entries at depth 6 still reach visitFile, directories included,
        // which is why visitFile checks isRegularFile.
        Files.walkFileTree(
            root,
            emptySet<FileVisitOption>(),
            6,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The root itself is walked even when its name is in the ignored set.
                    if (dir != root && dir.fileName.toString() in IGNORED_DIRS) {
                        return FileVisitResult.SKIP_SUBTREE
                    }
                    // Counts only directories actually entered, root included.
                    dirCount++
                    val now = System.currentTimeMillis()
                    // At most one progress step per 80 ms. The root is never reported, and since
                    // lastReport starts at 0, the first subdirectory always is.
                    if (dir != root && now - lastReport >= 80L) {
                        lastReport = now
                        val relativeDir = root.relativize(dir).toString().replace('\\', '/')
                        onStep(SecretScanStep(id, label, "step", relativeDir, "Scanning directory for .env files"))
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = file.fileName.toString()
                    // Matches names like `.env`, `.env.local` and `prod.env`.
                    if (attrs.isRegularFile && (name == ".env" || name.startsWith(".env.") || name.endsWith(".env"))) {
                        envFiles.add(file)
                    }
                    return FileVisitResult.CONTINUE
                }

                // An entry that cannot be read, such as a directory the user may not open, is skipped.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE

                private var lastReport = 0L
            },
        )
        return envFiles.sorted() to dirCount
    }

    /** The variables a file defines with their line numbers. Values are dropped here. */
    private fun readEntries(path: Path): List<Pair<String, Int>> =
        buildList {
            // index + 1 gives 1-based line numbers for `file:line`.
            Files.readAllLines(path).forEachIndexed { index, line ->
                EnvParser.parseLine(line)?.let { (name, _) -> add(name to index + 1) }
            }
        }

    /** Full name → value map for one file — loaded only on the resolve path. */
    private fun readEnvMap(path: Path): Map<String, String> =
        Files.readAllLines(path).mapNotNull { EnvParser.parseLine(it) }.toMap()

    private fun listSecrets(onStep: (SecretScanStep) -> Unit, query: String?): SecretListing {
        val root = folderProvider() ?: run {
            onStep(SecretScanStep(id, label, "error", "No folder open", "Open a folder to scan its .env files."))
            return SecretListing(emptyList(), listOf("Open a folder to list its .env files."))
        }
        onStep(SecretScanStep(id, label, "start", root.toString(), "Walking directory (max depth 6) for .env, .env.*, *.env files"))
        // Matching is case-insensitive on the variable name or the file's relative path. A null
        // query keeps every entry.
        val needle = query?.lowercase()
        val (envFiles, dirCount) = walkEnvFiles(root, onStep)
        val entries = buildList {
            envFiles.forEach { file ->
                val relative = root.relativize(file).toString().replace('\\', '/')
                // A file the user may not read is skipped like an unreadable directory.
                val allEntries = try { readEntries(file) } catch (e: IOException) { return@forEach }
                val matchedEntries = allEntries.filter { (name, _) ->
                    needle == null ||
                        name.lowercase().contains(needle) ||
                        relative.lowercase().contains(needle)
                }
                // Reported for every file, even when none of its names match.
                onStep(SecretScanStep(id, label, "step", relative, "Read ${allEntries.size} variable name${if (allEntries.size == 1) "" else "s"} (values not read)", matchedEntries.size))
                matchedEntries.forEach { (name, line) ->
                    add(
                        SecretEntry(
                            ref = SecretRef(id, "$relative#$name"),
                            label = name,
                            kind = "variable",
                            location = "$relative:$line",
                        ),
                    )
                }
            }
        }
        onStep(SecretScanStep(id, label, "done", root.toString(), "Scanned ${dirCount} ${if (dirCount == 1) "directory" else "directories"} · ${envFiles.size} .env ${if (envFiles.size == 1) "file" else "files"} · ${entries.size} ${if (entries.size == 1) "variable" else "variables"}", entries.size))
        return SecretListing(entries)
    }

    /**
     * Read the value ref.name points at, given as `file#NAME` relative to the folder.
     * Files outside the folder are refused.
     */
    private fun readValueFromFile(ref: SecretRef): String {
        val root = folderProvider() ?: throw SealedSecretException(409, "Open a folder first.")
        val file = ref.name.substringBefore('#')
        // A ref with no '#' gives an empty name, so the lookup below fails with 404.
        val name = ref.name.substringAfter('#', "")
        val path = root.resolve(file).normalize()
        // Normalizing first turns a ref like `../x.env` into a path outside the folder, which
        // fails startsWith and is refused with the same 404 as a missing file.
        if (!path.startsWith(root) || !Files.isRegularFile(path)) {
            throw SealedSecretException(404, "There is no $file in this folder.")
        }
        return readEnvMap(path)[name]
            ?: throw SealedSecretException(404, "$file has no $name.")
    }

    companion object EnvParser {
        /** Directories never worth descending into when looking for project secrets. */
        val ignoredDirectories: Set<String> get() = IGNORED_DIRS

        private val IGNORED_DIRS = setOf(
            ".git", "node_modules", "build", "dist", "target", ".venv",
            "venv", "__pycache__", ".gradle", "vendor", ".next",
        )

        /**
         * The (name, value) pair one `.env` line defines, or null for comments, blanks,
         * and lines that are not assignments. Tolerates `export ` prefixes, single/double
         * quoted values, and trailing ` # comments` on unquoted values.
         */
        fun parseLine(line: String): Pair<String, String>? {
            val trimmed = line.trim().removePrefix("export ").trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return null
            val eq = trimmed.indexOf('=')
            // Rejects lines with no '=' (-1) and lines starting with '=' (0).
            if (eq <= 0) return null
            val name = trimmed.substring(0, eq).trim()
            if (!name.all { it.isLetterOrDigit() || it == '_' || it == '.' || it == '-' }) return null
            val raw = trimmed.substring(eq + 1).trim()
            val value = when {
                // A quoted value ends at the next matching quote: `K="a # b" # c` gives `a # b`.
                // An unclosed quote keeps the quote character. Unquoted, `K=abc # note` gives
                // `abc`, but `K=abc#x` stays `abc#x`.
                raw.length >= 2 && (raw.first() == '"' || raw.first() == '\'') &&
                    raw.indexOf(raw.first(), 1) > 0 ->
                    raw.substring(1, raw.indexOf(raw.first(), 1))
                else -> raw.substringBefore(" #").trim()
            }
            return name to value
        }
    }
}
