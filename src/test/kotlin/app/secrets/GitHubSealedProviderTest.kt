package app.secrets

import com.altatix.secrets.SecretRef
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GitHubSealedProviderTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun `lists values sealed for GitHub and reports files that are not JSON`() = runBlocking {
        Files.createDirectories(folder.resolve("infra"))
        Files.writeString(
            folder.resolve("infra/prod.tfvars.json"),
            """{"secrets": {"DB_PASS": {"key_id": "k1", "value": "enc"}, "PLAIN": {"value": "x"}, "n": 3},
               "env": {"API_TOKEN": {"key_id": "k2", "value": "enc"}}, "top": "text"}""",
        )
        Files.writeString(folder.resolve("broken.tfvars.json"), "{ not json")
        val provider = GitHubSealedProvider { folder }

        val all = provider.scan(null)
        assertEquals(
            listOf("infra/prod.tfvars.json#secrets#DB_PASS", "infra/prod.tfvars.json#env#API_TOKEN"),
            all.entries.map { it.ref.name },
        )
        assertEquals("infra/prod.tfvars.json · secrets", all.entries[0].location)
        assertTrue(all.entries[0].description!!.contains("k1"))
        assertEquals(listOf("broken.tfvars.json is not valid JSON."), all.problems)
        assertEquals(listOf("API_TOKEN"), provider.scan("token").entries.map { it.label })
    }

    @Test
    fun `refuses to reveal a sealed value with 422 naming the key`() {
        val refused = assertThrows<SealedSecretException> {
            runBlocking { GitHubSealedProvider { folder }.resolveSecret(SecretRef("github-sealed", "a.tfvars.json#env#API_TOKEN")) }
        }
        assertEquals(422, refused.statusCode)
        assertTrue(refused.message.startsWith("API_TOKEN is sealed for GitHub"))
    }
}
