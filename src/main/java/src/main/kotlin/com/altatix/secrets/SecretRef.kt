package com.altatix.secrets

/**
 * A reference to a secret value within a [provider], addressed by [name]. [field],
 * [account] and [region] are optional.
 *
 * All fields have defaults, so a bare `SecretRef()` can be constructed.
 */
data class SecretRef(
    val provider: String = "",
    val name: String = "",
    val field: String? = null,
    val account: String? = null,
    val region: String? = null,
)
