package com.altatix.secrets

/** The set of secrets a provider offers. [entries] are metadata-only. */
data class SecretListing(val entries: List<SecretEntry>, val problems: List<String> = emptyList())
