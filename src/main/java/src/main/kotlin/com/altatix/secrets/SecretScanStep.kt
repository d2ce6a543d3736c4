package com.altatix.secrets

/**
 * One unit of work in a secret datasource's scan.
 */
data class SecretScanStep(
    /** Which provider ran the step. */
    val provider: String,
    /** The source group the step reports under. */
    val label: String,
    val phase: String,
    /** What was queried. */
    val target: String,
    val detail: String,
    /** The item count this step produced, if any. */
    val count: Int? = null,
)
