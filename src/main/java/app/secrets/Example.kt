package app.secrets

import com.altatix.secrets.SecretRef
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * A short example that runs the library as its program does:
 * `search FOLDER [QUERY]` or `resolve FOLDER PROVIDER NAME [FIELD]`.
 */
fun main(args: Array<String>) = runBlocking {
    if (args.size < 2 || !(args[0] == "search" || args[0] == "resolve" && args.size >= 4)) {
        println("usage: search FOLDER [QUERY] | resolve FOLDER PROVIDER NAME [FIELD]")
        return@runBlocking
    }
    val folder = Path.of(args[1]).toAbsolutePath().normalize()
    val searcher = SecretSearcher(listOf(EnvFileSecretProvider { folder }, GitHubSealedProvider { folder }))
    if (args[0] == "search") {
        val found = searcher.searchStreaming(args.getOrNull(2)) { step ->
            println("${step.phase} [${step.provider}] ${step.target}: ${step.detail}")
        }
        for (source in found.sources) {
            println("source ${source.label}: ${source.count} found" + source.problems.joinToString("") { "; problem: $it" })
        }
        for (entry in found.entries) {
            println("${entry.label} (${entry.kind}) at ${entry.location}" + (entry.description?.let { " - $it" } ?: "") +
                " -> ${entry.ref.provider} ${entry.ref.name}")
        }
        return@runBlocking
    }
    val ref = SecretRef(args[2], args[3], field = args.getOrNull(4))
    try {
        val resolved = searcher.resolve(ref)
        println("value: ${resolved.value}")
        resolved.fields.forEach { (name, value) -> println("field $name: $value") }
        println("profile field: ${searcher.resolveField(ref)}")
    } catch (refused: SealedSecretException) {
        println("${refused.statusCode}: ${refused.message}")
    }
}
