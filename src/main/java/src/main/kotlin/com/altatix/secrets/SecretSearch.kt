package com.altatix.secrets

/**
 * The result of a search: the secrets found, with [sources] per provider.
 */
data class SecretSearch(
    val sources: List<SecretSource>,
    val entries: List<SecretEntry>,
)
