package app.secrets

import com.altatix.client.Json
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import com.altatix.secrets.SecretSearch
import com.altatix.secrets.SecretSource
import com.altatix.secrets.SecretValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import tools.jackson.core.JacksonException

/**
 * Sweeps every secret store for matching entries, and resolves specific refs.
 */
internal class SecretSearcher(private val stores: List<SecretScanner>) {

    /** Sweeps every store and merges the results, reporting nothing. */
    suspend fun search(query: String?): SecretSearch = searchStreaming(query) {}

    /**
     * Sweeps every store in parallel, reporting each store's scan steps to
     * [onStep] as they happen.
     *
     * The stores are gathered concurrently, so one store's failure never
     * costs another's listing. Steps are funneled through a [Channel], so
     * they reach [onStep] one at a time even though several stores report
     * at once.
     */
    suspend fun searchStreaming(
        query: String?,
        onStep: suspend (SecretScanStep) -> Unit,
    ): SecretSearch = coroutineScope {
        // Unbounded, so trySend from store callbacks never drops or suspends a step.
        val channel = Channel<SecretScanStep>(Channel.UNLIMITED)
        val drain = launch {
            for (step in channel) {
                onStep(step)
            }
        }

        val found: List<Pair<SecretScanner, SecretListing>> = try {
            coroutineScope {
                stores
                    .map { store ->
                        async {
                            try {
                                // A blank or whitespace-only query becomes null.
                                store to store.scanWithProgress(query?.trim()?.ifEmpty { null }) { step ->
                                    channel.trySend(step)
                                }
                            } catch (cause: SealedSecretException) {
                                // One store failing must not take the whole sweep
                                // down with it; its notice joins the rest.
                                channel.trySend(
                                    SecretScanStep(
                                        provider = store.id,
                                        label = store.label,
                                        phase = "error",
                                        target = store.label,
                                        detail = cause.message,
                                    ),
                                )
                                // A failed store still shows up in sources with count 0 and its
                                // message as a problem.
                                store to SecretListing(emptyList(), listOf(cause.message))
                            }
                        }
                    }
                    .awaitAll()
            }
        } finally {
            // Closing in finally lets the drain loop end even when a store throws something other
            // than SealedSecretException; without it the outer scope would wait on the drain
            // forever.
            channel.close()
        }
        // Waits until every queued step has reached onStep, so none arrive after the result is
        // returned.
        drain.join()

        val sources = found.map { (store, listing) ->
            SecretSource(
                provider = store.id,
                label = store.label,
                count = listing.entries.size,
                problems = listing.problems,
            )
        }
        // Sorted case-insensitively by label, ties broken by location, so the order doesn't depend
        // on which store finishes first.
        val entries = found
            .flatMap { it.second.entries }
            .sortedWith(compareBy({ it.label.lowercase() }, { it.location }))
        SecretSearch(sources = sources, entries = entries)
    }

    suspend fun resolve(ref: SecretRef): SecretValue {
        val material = store(ref).resolveSecret(ref)
        return SecretValue(ref = ref, value = material, fields = parseFields(material))
    }

    /** Resolves a ref to the single value a profile field should take. */
    suspend fun resolveField(ref: SecretRef): String {
        val material = store(ref).resolveSecret(ref)
        val fields = parseFields(material)
        // A named field that is missing fails with 422 rather than falling back to the password or
        // raw material.
        ref.field?.let { field ->
            return fields[field]
                ?: throw SealedSecretException(422, "${ref.name} has no field \"$field\".")
        }
        // With no field named, {"user":"a","password":"b"} yields "b"; non-JSON material is
        // returned whole.
        return fields["password"] ?: material
    }

    /**
     * The first store with a matching id wins; an unknown provider fails with 404.
     */
    private fun store(ref: SecretRef): SecretScanner =
        stores.firstOrNull { it.id == ref.provider }
            ?: throw SealedSecretException(404, "No secret store \"${ref.provider}\" here.")

    companion object {
        /**
         * Parses secret material as a JSON object of scalar fields.
         *
         * Only non-null value fields are kept; `null` and nested fields are
         * skipped. A root that isn't an object (not JSON at all, an array)
         * yields no fields — the material is then treated as a single value.
         */
        fun parseFields(material: String): Map<String, String> {
            // Only object-looking material is parsed; leading whitespace is allowed.
            if (!material.trimStart().startsWith("{")) return emptyMap()
            val root = try {
                Json.mapper.readTree(material.trim())
            } catch (e: JacksonException) {
                return emptyMap()
            }
            return root.properties()
                .filter { (_, value) -> value.isValueNode && !value.isNull }
                .associate { (key, value) -> key to value.asString() }
        }
    }
}
