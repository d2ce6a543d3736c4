package app.secrets

import com.altatix.client.Json
import com.altatix.secrets.SecretEntry
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Lists secrets that are **sealed for GitHub** in `*.tfvars.json` files under
 * the open folder: JSON blocks that carry both a `key_id` and a `value`.
 *
 * Such values are encrypted to a key only GitHub holds, so they are listed by
 * name and can never be revealed here.
 */
class GitHubSealedProvider(private val pathProvider: () -> Path?) : SecretScanner {
  override fun getId() = "github-sealed"
  override fun getLabel() = "Sealed for GitHub (Terraform)"

  companion object {
    private val ignoredDirNames =
      setOf(".git", ".terraform", "node_modules", "build", "dist", "target", ".venv", "venv")

    /**
     * Directory names skipped while [scanSealedSecrets] looks for tfvars files.
     */
    fun ignoredDirectoryNames(): Set<String> = ignoredDirNames
  }

  override suspend fun scan(query: String?): SecretListing = scanWithProgress(query) {}

  override suspend fun scanWithProgress(
    query: String?,
    onProgress: (SecretScanStep) -> Unit
  ): SecretListing = runInterruptible(Dispatchers.IO) { scanSealedSecrets(onProgress, query) }

  override suspend fun resolveSecret(ref: SecretRef): String {
    // A sealed value can never be opened here, so revealing always fails.
    throw SealedSecretException(
      422,
      "${ref.name.substringAfterLast('#')} is sealed for GitHub: encrypted to the repository's or environment's public key, whose private key only GitHub holds. No one can open it on this machine; GitHub gives its value only to a workflow while it runs. The plain value is wherever it was kept before it was sealed.",
    )
  }

  /**
   * Walk the open folder, parse every `*.tfvars.json` file and list the sealed
   * entries whose name or file path contains [query] (case-insensitive).
   */
  private fun scanSealedSecrets(onProgress: (SecretScanStep) -> Unit, query: String?): SecretListing {
    val root = pathProvider()
    if (root == null) {
      onProgress(
        SecretScanStep("github-sealed", label, "done", "No folder open", "Skipped (no folder open)", 0),
      )
      return SecretListing(emptyList())
    }
    onProgress(
      SecretScanStep(
        "github-sealed",
        label,
        "start",
        root.toString(),
        "Walking directory (max depth 8) for *.tfvars.json files",
      ),
    )
    val needle = query?.lowercase(Locale.ROOT)
    val problems = mutableListOf<String>()
    val (files, dirCount) = collectTfvarsFiles(root, onProgress)
    val entries = files.flatMap { file ->
      val rel = root.relativize(file).toString().replace('\\', '/')
      val tree = try {
        Json.mapper.readTree(Files.readString(file))
      } catch (e: JacksonException) {
        val problem = "$rel is not valid JSON."
        problems += problem
        onProgress(SecretScanStep("github-sealed", label, "problem", rel, problem))
        return@flatMap emptyList<SecretEntry>()
      } catch (e: IOException) {
        // A file the user may not read is skipped like an unreadable directory.
        return@flatMap emptyList<SecretEntry>()
      }
      // A root that is not a JSON object has no properties, so it yields nothing.
      val matched = tree.properties()
        .flatMap { (section, node) -> parseSealedEntries(rel, section, node) }
        .filter {
          // A null query keeps every entry. An empty query does too, since every string contains
          // "".
          needle == null ||
            it.label.lowercase(Locale.ROOT).contains(needle) ||
            rel.lowercase(Locale.ROOT).contains(needle)
        }
      val noun = if (matched.size == 1) "sealed secret" else "sealed secrets"
      onProgress(
        SecretScanStep(
          "github-sealed",
          label,
          "step",
          rel,
          "Parsed Terraform JSON (${matched.size} $noun)",
          matched.size,
        ),
      )
      matched
    }
    val dirNoun = if (dirCount == 1) "directory" else "directories"
    val fileNoun = if (files.size == 1) "file" else "files"
    val secretNoun = if (entries.size == 1) "sealed secret" else "sealed secrets"
    onProgress(
      SecretScanStep(
        "github-sealed",
        label,
        "done",
        root.toString(),
        "Scanned $dirCount $dirNoun · ${files.size} *.tfvars.json $fileNoun · ${entries.size} $secretNoun",
        entries.size,
      ),
    )
    return SecretListing(entries, problems)
  }

  /**
   * Record the sealed entries in one top-level block of a tfvars JSON file.
   *
   * Every member of [node] that is an object with both `key_id` and `value`
   * counts as a sealed secret.
   */
  private fun parseSealedEntries(file: String, section: String, node: JsonNode): List<SecretEntry> {
    // Top-level values that are not objects cannot hold sealed blocks.
    if (!node.isObject) return emptyList()
    val out = mutableListOf<SecretEntry>()
    for ((key, value) in node.properties()) {
      if (!value.isObject) continue
      if (!value.has("key_id") || !value.has("value")) continue
      out +=
        SecretEntry(
          ref = SecretRef("github-sealed", "$file#$section#$key"),
          label = key,
          kind = "sealed for GitHub",
          location = "$file · $section",
          description = "GitHub key ${value["key_id"].asString()}: listed by name, never revealed",
        )
    }
    return out
  }

  /**
   * Collect every `*.tfvars.json` file under [root], and how many directories
   * were walked, so the caller can report both.
   */
  private fun collectTfvarsFiles(root: Path, onProgress: (SecretScanStep) -> Unit): Pair<List<Path>, Int> {
    val found = mutableListOf<Path>()
    val visitor = DirectoryScanVisitor(root, onProgress, this, found)
    // Symlinks are not followed because no options are given. The depth limit of 8 counts the root
    // as depth 0. Entries at the limit reach visitFile, even when they are directories.
    Files.walkFileTree(root, emptySet(), 8, visitor)
    // Sorting gives a stable listing order whatever order the file system walks in.
    return Pair(found.sorted(), visitor.dirCount)
  }
}

private class DirectoryScanVisitor(
  private val scanRoot: Path,
  private val onProgress: (SecretScanStep) -> Unit,
  private val provider: GitHubSealedProvider,
  private val found: MutableList<Path>,
) : SimpleFileVisitor<Path>() {
  var dirCount = 0
    private set

  private var lastReport = 0L

  override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
    // The root itself is never skipped, even when its own name is in the ignored set. Skipped
    // subtrees are not counted in dirCount.
    if (dir != scanRoot && dir.fileName.toString() in GitHubSealedProvider.ignoredDirectoryNames()) {
      return FileVisitResult.SKIP_SUBTREE
    }
    dirCount++
    val now = System.currentTimeMillis()
    // Report progress at most every 80 ms.
    if (dir != scanRoot && now - lastReport >= 80) {
      lastReport = now
      val relativeDir = scanRoot.relativize(dir).toString()
        .replace('\\', '/')
      onProgress(
        SecretScanStep(
          provider = "github-sealed",
          label = provider.label,
          phase = "step",
          target = relativeDir,
          detail = "Scanning directory for *.tfvars.json files",
        ),
      )
    }
    return FileVisitResult.CONTINUE
  }

  override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
    // The isRegularFile check drops directories that reach visitFile at the depth limit, and it
    // drops unfollowed symlinks.
    if (attrs.isRegularFile && file.fileName.toString().endsWith(".tfvars.json")) {
      found.add(file)
    }
    return FileVisitResult.CONTINUE
  }

  // An entry that cannot be read, such as a directory the user may not open, is skipped.
  override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
}
