package online.sybevo.harness.model

/** Ошибка скачивания и проверки локальной модели. */
class ModelDownloadError(message: String) : Exception(message)
