package app.secrets

import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SecretSearcherTest {
    @TempDir
    lateinit var folder: Path

    private val searcher by lazy {
        SecretSearcher(listOf(EnvFileSecretProvider { folder }, GitHubSealedProvider { folder }))
    }

    @Test
    fun `sweeps every store, streaming steps, and keeps listing when one store fails`() = runBlocking {
        Files.writeString(folder.resolve(".env"), "TOKEN=1\nAPI=2\n")
        Files.writeString(folder.resolve("b.env"), "TOKEN=3\n")
        Files.writeString(folder.resolve("main.tfvars.json"), """{"gh": {"token": {"key_id": "k", "value": "v"}}}""")
        val failing = object : SecretScanner {
            override fun getId() = "vault"
            override fun getLabel() = "Vault"
            override suspend fun scan(query: String?): SecretListing = throw SealedSecretException(503, "Vault is locked.")
            override suspend fun resolveSecret(ref: SecretRef): String = ""
        }
        val steps = mutableListOf<SecretScanStep>()

        val found = SecretSearcher(listOf(EnvFileSecretProvider { folder }, failing, GitHubSealedProvider { folder }))
            .searchStreaming("  ") { steps += it }

        assertEquals(listOf("API", "TOKEN", "TOKEN", "token"), found.entries.map { it.label })
        assertEquals(listOf(".env:2", ".env:1", "b.env:1", "main.tfvars.json · gh"), found.entries.map { it.location })
        assertEquals(
            listOf(Triple("env-file", 3, emptyList()), Triple("vault", 0, listOf("Vault is locked.")), Triple("github-sealed", 1, emptyList<String>())),
            found.sources.map { Triple(it.provider, it.count, it.problems) },
        )
        assertEquals(
            setOf("env-file" to "done", "vault" to "error", "github-sealed" to "done"),
            steps.filter { it.phase != "start" && it.phase != "step" }.map { it.provider to it.phase }.toSet(),
        )
        assertEquals(listOf("token"), searcher.search("TFVARS").entries.map { it.label })
    }

    @Test
    fun `skips a directory or file the user may not read and lists the rest`() = runBlocking {
        Files.writeString(folder.resolve(".env"), "TOKEN=1\n")
        Files.writeString(folder.resolve("main.tfvars.json"), """{"gh": {"token": {"key_id": "k", "value": "v"}}}""")
        val locked = Files.createDirectories(folder.resolve("locked"))
        Files.writeString(locked.resolve(".env"), "HIDDEN=1\n")
        val unreadable = listOf(locked, Files.writeString(folder.resolve("private.env"), "HIDDEN=2\n"), Files.writeString(folder.resolve("private.tfvars.json"), "{}"))
        unreadable.forEach { Files.setPosixFilePermissions(it, emptySet()) }
        try {
            // Root may read anything, so this case runs only for other users.
            assumeFalse(unreadable.any { Files.isReadable(it) })
            assertEquals(listOf("TOKEN", "token"), searcher.search(null).entries.map { it.label })
        } finally {
            unreadable.forEach { Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rwx------")) }
        }
    }

    @Test
    fun `resolves a ref to its value and the scalar fields of JSON material`() = runBlocking {
        Files.writeString(folder.resolve(".env"), "DB='{\"user\": \"a\", \"port\": 5432, \"none\": null, \"opts\": {\"x\": 1}}'\nPLAIN=text\n")
        val db = searcher.resolve(SecretRef("env-file", ".env#DB"))
        assertEquals(mapOf("user" to "a", "port" to "5432"), db.fields)
        assertEquals("{\"user\": \"a\", \"port\": 5432, \"none\": null, \"opts\": {\"x\": 1}}", db.value)
        assertEquals(emptyMap<String, String>(), searcher.resolve(SecretRef("env-file", ".env#PLAIN")).fields)
    }

    @Test
    fun `resolves a profile field to the named field, else the password, else the whole material`() = runBlocking {
        Files.writeString(folder.resolve(".env"), "LOGIN={\"user\":\"a\",\"password\":\"p\"}\nPLAIN=text\n")
        assertEquals("a", searcher.resolveField(SecretRef("env-file", ".env#LOGIN", field = "user")))
        assertEquals("p", searcher.resolveField(SecretRef("env-file", ".env#LOGIN")))
        assertEquals("text", searcher.resolveField(SecretRef("env-file", ".env#PLAIN")))
        val missing = assertThrows<SealedSecretException> { runBlocking { searcher.resolveField(SecretRef("env-file", ".env#LOGIN", field = "host")) } }
        assertEquals(422, missing.statusCode)
        val unknown = assertThrows<SealedSecretException> { runBlocking { searcher.resolveField(SecretRef("vault", "x")) } }
        assertEquals(404, unknown.statusCode)
    }
}
