package online.sybevo.harness.model

/** Model can't be produced (download, verification or loading failed). */
class ModelUnavailable(message: String) : Exception(message)
