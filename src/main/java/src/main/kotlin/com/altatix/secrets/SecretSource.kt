package com.altatix.secrets

/** One provider's part of a search, with its item count and problems. */
data class SecretSource(val provider: String, val label: String, val count: Int, val problems: List<String>)
