package com.altatix.secrets

/** A resolved secret. */
data class SecretValue(
    val ref: SecretRef,
    val value: String,
    val fields: Map<String, String> = emptyMap(),
)
