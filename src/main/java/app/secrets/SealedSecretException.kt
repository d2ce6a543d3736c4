package app.secrets

/**
 * Thrown when a secret's value cannot be revealed, with the status code to
 * report and a message explaining why.
 */
class SealedSecretException(val statusCode: Int, override val message: String) :
  RuntimeException(message)
