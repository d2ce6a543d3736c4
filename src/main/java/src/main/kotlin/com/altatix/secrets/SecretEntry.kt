package com.altatix.secrets

/**
 * One secret offered by a provider.
 *
 * [ref] identifies the secret within its provider. [label] is the human title; [kind]
 * is its category; [location] names where it lives. [description] and [changedAt] are
 * optional.
 *
 * No value is carried on an entry.
 */
data class SecretEntry(
    val ref: SecretRef,
    val label: String,
    val kind: String,
    val location: String,
    val description: String? = null,
    val changedAt: Long? = null,
)
