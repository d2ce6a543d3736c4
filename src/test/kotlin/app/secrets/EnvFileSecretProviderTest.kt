package app.secrets

import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class EnvFileSecretProviderTest {
    @TempDir
    lateinit var folder: Path

    private fun write(relative: String, text: String) {
        val file = folder.resolve(relative)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    @Test
    fun `lists variable names of env files within six levels, skipping ignored directories`() = runBlocking {
        write(".env", "# comment\n\nAPI_KEY=1\nnot an assignment\n")
        write("app/.env.local", "export DB_URL=\"postgres://x\"\n")
        write("prod.env", "TOKEN=abc # note\n")
        write("node_modules/pkg/.env", "HIDDEN=1\n")
        write("a/b/c/d/e/.env", "DEEP=1\n")
        write("a/b/c/d/e/f/.env", "TOO_DEEP=1\n")
        write("notes.txt", "OTHER=1\n")
        val provider = EnvFileSecretProvider { folder }
        val steps = mutableListOf<SecretScanStep>()

        val all = provider.scanWithProgress(null) { steps += it }

        assertEquals(
            listOf(".env#API_KEY" to ".env:3", "a/b/c/d/e/.env#DEEP" to "a/b/c/d/e/.env:1",
                "app/.env.local#DB_URL" to "app/.env.local:1", "prod.env#TOKEN" to "prod.env:1"),
            all.entries.map { it.ref.name to it.location },
        )
        assertEquals(setOf("env-file"), all.entries.map { it.ref.provider }.toSet())
        assertEquals("start", steps.first().phase)
        assertEquals("done" to 4, steps.last().phase to steps.last().count)
        assertEquals(listOf("DB_URL"), provider.scan("LOCAL").entries.map { it.label })
        assertEquals(listOf("API_KEY"), provider.scan("api").entries.map { it.label })
    }

    @Test
    fun `with no folder open the listing carries a problem and reading is refused with 409`() = runBlocking {
        val provider = EnvFileSecretProvider { null }
        assertEquals(listOf("Open a folder to list its .env files."), provider.scan(null).problems)
        val refused = assertThrows<SealedSecretException> { runBlocking { provider.resolveSecret(SecretRef("env-file", ".env#A")) } }
        assertEquals(409, refused.statusCode)
    }

    @Test
    fun `reads one value by the env line rules`() = runBlocking {
        write("sub/.env", "export A=plain # trailing\nB=\"quoted # kept\" # dropped\nC='single'\nD=abc#x\n")
        val provider = EnvFileSecretProvider { folder }
        val values = listOf("A", "B", "C", "D").map { provider.resolveSecret(SecretRef("env-file", "sub/.env#$it")) }
        assertEquals(listOf("plain", "quoted # kept", "single", "abc#x"), values)
    }

    @Test
    fun `refuses with 404 a missing file, a path outside the folder and a missing name`() {
        write("open/.env", "A=1\n")
        write("x.env", "A=outside\n")
        val provider = EnvFileSecretProvider { folder.resolve("open") }
        for (name in listOf("missing.env#A", "../x.env#A", ".env#B", ".env")) {
            val refused = assertThrows<SealedSecretException> { runBlocking { provider.resolveSecret(SecretRef("env-file", name)) } }
            assertEquals(404, refused.statusCode, name)
        }
    }
}
